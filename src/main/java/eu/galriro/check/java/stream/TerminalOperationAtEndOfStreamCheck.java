package eu.galriro.check.java.stream;

import com.google.common.collect.Sets;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This check looks for statements that have more than one terminal stream
 * operation or do not have a terminal stream operation at all.
 * 
 */
@Check(name = "Terminal operation expected at end of Stream", description = "To avoid complicated and unreadable Stream API statements, they should only be used in fluent API calls. This means, each Stream should have exactly one terminal operation at the end of the call and it must not be forked or reused.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = { ELanguage.JAVA }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class TerminalOperationAtEndOfStreamCheck extends EntityCheckBase {

	/**
	 * The message shown for every finding of this check. It declares the
	 * assumption valid in this check.
	 */
	private static final String FINDING_MESSAGE = "A Java Stream should have exactly one terminal operation at the end";

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Every statement entity is examined on its own.
		return "//STATEMENT";
	}

	/**
	 * Tokens indicating the start of a stream (instance). These do not have to be
	 * followed by the stream API because these methods (or pseudo methods like
	 * 'stream') could in theory also be implemented by an external class.
	 */
	private static final Set<String> STREAM_START_TOKENS = Sets.newHashSet("stream", "parallelStream");

	/**
	 * Tokens indicating the start of a stream (instance). These have to be followed
	 * by the stream API because their names only match the stream implementations
	 * coming from the API.
	 */
	private static final Set<String> STATIC_STREAM_START_TOKENS = Sets.newHashSet("Stream", "IntStream", "LongStream",
			"DoubleStream");

	/**
	 * The terminal operators of the stream API.
	 */
	private static final Set<String> terminalOperationTokens = Sets.newHashSet("allMatch", "anyMatch", "noneMatch",
			"collect", "count", "forEach", "min", "max", "reduce", "toArray", "reduce", "forEachOrdered", "findFirst",
			"sum", "findAny", "contains", "summaryStatistics", "toString");

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Flattens the entity's own token groups into one list, so all indices below refer to this
		// list.
		List<IToken> tokens = entity.ownTokens().stream().flatMap(Collection::stream).collect(Collectors.toList());

		List<Integer> startOperationIndexes = findStartingOperations(tokens);
		if (startOperationIndexes.size() > 0) {
			// Terminal operations are searched only from the first stream start onward. Calls with
			// terminal names before it are ignored.
			int offset = Collections.min(startOperationIndexes);
			List<Integer> terminalOperationIndexes = findTerminalOperationIndexes(tokens, offset);
			// Any one of the three conditions produces a single finding on the statement's first
			// line.
			if (hasMultipleTerminalOperations(tokens, startOperationIndexes, terminalOperationIndexes)
					|| hasNoTerminalOperation(entity, terminalOperationIndexes)
					|| !streamsEndWithTerminalOperation(tokens, terminalOperationIndexes)) {
				createFindingOnFirstLine(FINDING_MESSAGE, entity);
			}
		}
	}

	/**
	 * This method tries to find any index m in {@code tokens} where the tokens m-1,
	 * m and m+1 are ".", "stream" and "(", or where the tokens m and m+1 are
	 * "Stream" and ".".
	 */
	private static List<Integer> findStartingOperations(List<IToken> tokens) {
		List<Integer> streamStarts = new ArrayList<Integer>();
		List<Integer> streamStartMatches = TokenStreamTextUtils.findAll(tokens, STREAM_START_TOKENS, 0, tokens.size());
		for (int match : streamStartMatches) {
			// The bounds keep match-1 and match+1 inside the list, and they require ".name("
			// around the match.
			if (match > 0 && match < tokens.size() - 2
					&& TokenStreamUtils.containsSequence(tokens, match - 1, match + 2, ETokenType.DOT,
							ETokenType.IDENTIFIER, ETokenType.LPAREN)) {

				streamStarts.add(match);
			}
		}

		streamStartMatches = TokenStreamTextUtils.findAll(tokens, STATIC_STREAM_START_TOKENS, 0, tokens.size());
		for (int match : streamStartMatches) {
			// No lower bound is needed because the sequence starts at the match itself. Any
			// identifier "Stream" followed by ".", as in "Stream.of", counts.
			if (match < tokens.size() - 2
					&& TokenStreamUtils.containsSequence(tokens, match, match + 2, ETokenType.IDENTIFIER, ETokenType.DOT)) {
				streamStarts.add(match);
			}
		}

		return streamStarts;
	}

	/**
	 * This method searches for the terminal operation tokens in a {@code tokens}
	 * and computes their indices. It then returns the indices of all terminal
	 * operation tokens whose predecessor is a '.' and whose successor is a '('.
	 * 
	 * @param startOffset the token index from which to start the search
	 */
	private static List<Integer> findTerminalOperationIndexes(List<IToken> tokens, int startOffset) {
		// The set includes names such as "toString", "contains" and "sum". Any such call after the
		// stream start counts as terminal.
		List<Integer> matchedIndices = TokenStreamTextUtils.findAll(tokens, terminalOperationTokens, startOffset,

				tokens.size());
		List<Integer> terminalOperationIndexes = new ArrayList<Integer>();
		for (int index : matchedIndices) {
			// The bounds keep both neighbours inside the list. Only ".name(" counts, so a bare
			// identifier or method reference does not.
			if (index > 0 && index < tokens.size() - 1 && tokens.get(index + 1).getType() == ETokenType.LPAREN
					&& tokens.get(index - 1).getType() == ETokenType.DOT) {
				terminalOperationIndexes.add(index);
			}
		}
		return terminalOperationIndexes;
	}

	/**
	 * Checks whether a Stream has multiple terminal operations (or is reused). Such
	 * a situation can be detected when we find either of
	 * <ul>
	 * <li>a chain of multiple terminal operations (that is, two operations that are
	 * directly connected with a call operator '.') or</li>
	 * <li>a terminal operation that is not the last call in the chain (detected by
	 * comparing the number of Stream initialized with the number of terminal
	 * operations).</li>
	 * </ul>
	 */
	private static boolean hasMultipleTerminalOperations(List<IToken> tokens, List<Integer> startOperationIndexes,
			List<Integer> terminalOperationIndexes) {

		// Fewer than two terminal operations can never be multiple.
		if (terminalOperationIndexes.size() < 2) {
			return false;
		}
		for (int terminalOperationIndex : terminalOperationIndexes) {
			// The search starts at the token after the "(" that follows the operation name.
			int closingParentheses = TokenStreamUtils.findMatchingClosingToken(tokens, terminalOperationIndex + 2,
					ETokenType.LPAREN, ETokenType.RPAREN);
			// A "." after the closing parenthesis means the chain continues past a terminal
			// operation.
			if (tokens.get(closingParentheses + 1).getType() == ETokenType.DOT) {
				return true;
			}
		}
		// Balanced counts pass. Two starts with two terminal operations gives false, while one
		// start with two terminal operations gives true.
		return startOperationIndexes.size() != terminalOperationIndexes.size();
	}

	/**
	 * Tries to find any entities above {@code entity} that would accept the
	 * statements returned by a stream operation. If one of these was found, then no
	 * terminal operation is required and a false value is returned. If no
	 * accepting/storing entity is found but the number of terminal operations is
	 * zero, then true is returned.
	 */
	private static boolean hasNoTerminalOperation(ShallowEntity entity, List<Integer> terminalOperationIndexes) {
		// Any terminal operation found means this condition does not apply.
		if (terminalOperationIndexes.size() != 0) {
			return false;
		}
		ShallowEntity currentEntity = entity;
		// Walks up the parents. The lambda and AssertJ tests come before the METHOD test because a
		// lambda is itself a METHOD entity and would otherwise end the walk with true.
		while (currentEntity.getParent() != null) {
			if (isReturnInLambda(entity, currentEntity) || isLambdaExpression(currentEntity)
					|| isAssertJOperation(currentEntity)) {
				return false;
			} else if (currentEntity.getType() == EShallowEntityType.METHOD
					|| currentEntity.getType() == EShallowEntityType.TYPE) {
				return true;
			}
			currentEntity = currentEntity.getParent();
		}
		// Reaching the root without meeting a method or type also counts as a missing terminal
		// operation.
		return true;
	}

	/**
	 * Checks whether the entity refers to a (lambda) return statement and an parent
	 * entity is a method with subtype 'lambda'.
	 */
	private static boolean isReturnInLambda(ShallowEntity entity, ShallowEntity currentEntity) {
		return currentEntity.getType() == EShallowEntityType.METHOD && currentEntity.getSubtype().equals("lambda")
				&& entity.getName().equals("return");
	}

	/**
	 * Checks if the entity is a lambda expression. This is done by checking the
	 * shallow entities subtype.
	 */
	private static boolean isLambdaExpression(ShallowEntity currentEntity) {
		return currentEntity.getSubtype().equals("lambda expression");
	}

	/**
	 * Checks if the entity contains the AssertJ token 'assertThat' before its first
	 * child. If this is the case, then the access of the AssertJ interface serves
	 * as terminal operation and it's therefore no problem.
	 */
	private static boolean isAssertJOperation(ShallowEntity currentEntity) {
		if (!currentEntity.hasChildren()) {
			return false;
		}
		// Only the tokens before the first child are searched, i.e. the entity's header, such as
		// "assertThat(...)" wrapping a lambda.
		return TokenStreamTextUtils.findFirst(currentEntity.includedTokens(), 0,
				currentEntity.getChildren().get(0).getRelativeStartTokenIndex(), "assertThat") != -1;
	}

	/**
	 * Makes sure that the call braces of every terminal operation are closed. For
	 * each terminal operation, the index of its matching closing parenthesis is
	 * searched and it is checked that it was found within the tokens.
	 */
	private static boolean streamsEndWithTerminalOperation(List<IToken> tokens, List<Integer> terminalOperationIndexes) {
		// With no terminal operations the result stays true.
		boolean result = true;
		for (int terminalOperationIndex : terminalOperationIndexes) {
			int closingParentheses = TokenStreamUtils.findMatchingClosingToken(tokens, terminalOperationIndex + 2,
					ETokenType.LPAREN, ETokenType.RPAREN);
			// A terminal call whose parenthesis is not closed within this statement makes the
			// result false.
			result &= (closingParentheses != -1 && tokens.size() > closingParentheses);
		}
		return result;
	}

}
