package eu.galriro.check.framework.shallowparser.languages.base;

import static eu.galriro.check.framework.scanner.ETokenType.CASE;
import static eu.galriro.check.framework.scanner.ETokenType.CATCH;
import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.DEFAULT;
import static eu.galriro.check.framework.scanner.ETokenType.DO;
import static eu.galriro.check.framework.scanner.ETokenType.ELSE;
import static eu.galriro.check.framework.scanner.ETokenType.FINALLY;
import static eu.galriro.check.framework.scanner.ETokenType.FOR;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.IF;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.SWITCH;
import static eu.galriro.check.framework.scanner.ETokenType.TRY;
import static eu.galriro.check.framework.scanner.ETokenType.WHILE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_METHOD;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Base class of the shallow parsers for C-style languages (braces, semicolons, the C control
 * statements). Rule providers ({@link CStyleShallowParserRuleProviderBase}) contribute rules to it.
 * Subclasses create their rules in their constructor and may use the shared statement rules.
 */
public abstract class CStyleShallowParserBase extends ShallowParserBase<EGenericParserStates> {

	/** Resolves the concatenated texts of all matched tokens, e.g. "java.util.List". */
	protected static final INameResolver CONCATENATED_MATCHED_TOKENS = (tokens, startIndex,
			endIndex) -> TokenStreamTextUtils.concatTokenTexts(tokens.subList(startIndex, endIndex));

	/**
	 * Resolves the concatenated texts of the matched tokens between the first and the last one,
	 * e.g. the label between "case" and ":".
	 */
	protected static final INameResolver INNER_MATCHED_TOKENS = (tokens, startIndex,
			endIndex) -> TokenStreamTextUtils.concatTokenTexts(tokens.subList(startIndex + 1, endIndex - 1));

	/** Constructor. */
	protected CStyleShallowParserBase() {
		super(EGenericParserStates.class, EGenericParserStates.TOP_LEVEL);
	}

	/** Returns the matcher for identifiers, e.g. names of types. */
	public ITokenMatcher getIdentifierMatcher() {
		return ITokenMatcher.anyOfType(IDENTIFIER);
	}

	/**
	 * Appends the steps matching a type (such as a class name with type arguments) to the given
	 * recognizer and returns the last of them.
	 */
	protected abstract RecognizerBase<EGenericParserStates> typePattern(
			RecognizerBase<EGenericParserStates> currentState);

	/** Returns the keywords that start type definitions, e.g. class or struct. */
	protected abstract EnumSet<ETokenType> getTypeKeywords();

	/** Returns the states in which statements occur: method bodies (and blocks), unless a language has more. */
	protected EGenericParserStates[] getStatementStates() {
		return new EGenericParserStates[] { IN_METHOD };
	}

	/**
	 * Creates the rules for the C control statements in the {@link #getStatementStates()}:
	 * if with else-if and else parts (siblings of the if), for, while, do, switch with case and
	 * default, try with catch and finally parts, anonymous blocks and empty statements. Conditions
	 * and headers are searched with the given sub recognizer (may be null), e.g. for lambdas.
	 */
	protected void createControlStatementRules(RecognizerBase<EGenericParserStates> subExpressionRecognizer) {
		RecognizerBase<EGenericParserStates> elseIfPart = createRecognizer(start -> start);
		appendBody(withCondition(elseIfPart.sequence(ELSE, IF).createNode(STATEMENT, "else if"),
				subExpressionRecognizer), RecognizerBase::endNode);
		RecognizerBase<EGenericParserStates> elsePart = createRecognizer(start -> start);
		appendBody(elsePart.sequence(ELSE).createNode(STATEMENT, "else"), RecognizerBase::endNode);
		appendBody(withCondition(inState(getStatementStates()).sequence(IF).createNode(STATEMENT, "if"),
				subExpressionRecognizer), body -> {
					// a plain else ends the chain, so a dangling else belongs to the inner if
					RecognizerBase<EGenericParserStates> afterElseIfs = body.endNode()
							.repeatedSubRecognizer(elseIfPart);
					afterElseIfs.subRecognizer(elsePart);
					afterElseIfs.optional();
				});

		appendBody(withCondition(inState(getStatementStates()).sequence(FOR).createNode(STATEMENT, "for"), subExpressionRecognizer),
				RecognizerBase::endNode);
		appendBody(withCondition(inState(getStatementStates()).sequence(WHILE).createNode(STATEMENT, "while"),
				subExpressionRecognizer), RecognizerBase::endNode);
		appendBody(inState(getStatementStates()).sequence(DO).createNode(STATEMENT, "do"),
				body -> withCondition(body.sequence(WHILE), subExpressionRecognizer).optional(SEMICOLON).endNode());

		withCondition(inState(getStatementStates()).sequence(SWITCH).createNode(STATEMENT, "switch"), subExpressionRecognizer)
				.sequence(LBRACE).parseUntil(IN_METHOD).sequence(RBRACE).endNode();
		inState(getStatementStates()).sequence(CASE)
				.skipAfterWithNesting(COLON, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
						TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES)
				.createNode(STATEMENT, "case", INNER_MATCHED_TOKENS).endNode();
		inState(getStatementStates()).sequence(DEFAULT, COLON).createNode(STATEMENT, "default").endNode();

		RecognizerBase<EGenericParserStates> tryPart = createRecognizer(start -> start);
		// C# exception filters: catch (E e) when (condition)
		tryPart.sequence(CATCH).createNode(STATEMENT, "catch").skipNested(LPAREN, RPAREN).optional("when")
				.skipNested(LPAREN, RPAREN).sequence(LBRACE)
				.parseUntil(IN_METHOD).sequence(RBRACE).endNode();
		tryPart.sequence(FINALLY).createNode(STATEMENT, "finally").sequence(LBRACE).parseUntil(IN_METHOD)
				.sequence(RBRACE).endNode();
		inState(getStatementStates()).sequence(TRY).createNode(STATEMENT, "try").skipNested(LPAREN, RPAREN).sequence(LBRACE)
				.parseUntil(IN_METHOD).sequence(RBRACE).endNode().repeatedSubRecognizer(tryPart);
		// a catch clause on its own, as in a code fragment
		inState(getStatementStates()).subRecognizer(tryPart);

		inState(getStatementStates()).sequence(LBRACE).createNode(STATEMENT, "anonymous block").parseUntil(IN_METHOD)
				.sequence(RBRACE).endNode();
		inState(getStatementStates()).sequence(SEMICOLON).createNode(STATEMENT, "empty statement").endNode();
	}

	/**
	 * Creates the fallback rule in the {@link #getStatementStates()}: a simple statement up to
	 * the next semicolon outside of nesting, named after its first token. Entities within it are
	 * found with the given sub recognizer (may be null).
	 */
	protected void createSimpleStatementRule(RecognizerBase<EGenericParserStates> subExpressionRecognizer) {
		inState(getStatementStates()).createNode(STATEMENT, "simple statement", INameResolver.firstMatchedTokenText())
				.skipAfterWithNesting(SEMICOLON, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
						TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES, subExpressionRecognizer)
				.endNode();
	}

	/**
	 * Appends a parenthesized condition or header, searched with the given sub recognizer (may be
	 * null), and returns the step after it.
	 */
	protected static RecognizerBase<EGenericParserStates> withCondition(RecognizerBase<EGenericParserStates> recognizer,
			RecognizerBase<EGenericParserStates> subExpressionRecognizer) {
		return recognizer.sequence(LPAREN).skipAfterWithNesting(RPAREN, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
				TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES, subExpressionRecognizer);
	}

	/**
	 * Appends the body of a control statement, a block in braces or a single statement, as two
	 * alternatives, and completes each with the given continuation.
	 */
	protected static void appendBody(RecognizerBase<EGenericParserStates> recognizer,
			Consumer<RecognizerBase<EGenericParserStates>> continuation) {
		continuation.accept(recognizer.sequence(LBRACE).parseUntil(IN_METHOD).sequence(RBRACE));
		continuation.accept(recognizer.parseOnce(IN_METHOD));
	}

	/**
	 * Returns the index after the type arguments (or parameters) starting at the given index, the index itself if
	 * none start there, or -1 if they are not closed properly or hold a token not of the given types. A ">>" closes
	 * two levels, a ">>>" three.
	 */
	protected static int skipOptionalTypeArguments(List<IToken> tokens, int index,
			Set<ETokenType> typeArgumentTokens) {
		if (!hasTypeAt(tokens, index, ETokenType.LT)) {
			return index;
		}
		int depth = 0;
		for (int i = index; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LT) {
				depth += 1;
			} else if (type == ETokenType.GT) {
				depth -= 1;
			} else if (type == ETokenType.RSHIFT) {
				depth -= 2;
			} else if (type == ETokenType.URSHIFT) {
				depth -= 3;
			} else if (!typeArgumentTokens.contains(type)) {
				return -1;
			}
			if (depth == 0) {
				return i + 1;
			}
			if (depth < 0) {
				return -1;
			}
		}
		return -1;
	}

	/** Returns whether the token at the given index exists and has the given type. */
	protected static boolean hasTypeAt(List<IToken> tokens, int index, ETokenType type) {
		return index < tokens.size() && tokens.get(index).getType() == type;
	}
}
