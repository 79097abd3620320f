package eu.galriro.check.framework.preprocessor.abap;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.NestingAwareTokenIterator;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Preprocessor for ABAP that expands chain sentences and turns commented
 * function interfaces back into code.
 */
public class AbapPreprocessor implements IPreprocessor {

	/** Constant for no found position. */
	private static final int NO_POSITION = -1;

	/** Used to detect that we are inside a commented function interface. */
	private static final String INTERFACE_COMMENT_PREFIX = "*\"";

	/**
	 * Used to detect the start and end of a commented function interface. See
	 * the method {@link #uncommentFunctionInterface(List, String)}.
	 */
	private static final String INTERFACE_COMMENT_BOUNDARY = "*\"----------------------------------------------------------------------\n";
	/** {@inheritDoc} */
	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		// Chains are expanded before the interface is uncommented, so tokens produced from
		// interface comments are never chain-expanded.
		List<IToken> result = expandChainSentences(tokens);
		return uncommentFunctionInterface(result, uniformPath);
	}

	/** Expands ABAP chain sentences. */
	private static List<IToken> expandChainSentences(List<IToken> tokens) {

		List<IToken> result = new ArrayList<>();

		// index of last dot ('.') and colon (':') in token list
		int lastDot = NO_POSITION;
		int lastColon = NO_POSITION;

		NestingAwareTokenIterator iterator = new NestingAwareTokenIterator(
				tokens, 0, Collections.singletonList(ETokenType.LPAREN),
				Collections.singletonList(ETokenType.RPAREN));

		// Looking for the following pattern: Within a sequence of tokens ended
		// by a dot, there is a colon token - this is an ABAP chain sentence.
		// The colon itself is dropped. Each comma that is not enclosed by
		// brackets is replaced with a dot, followed by a copy of the tokens
		// between the previous dot and the first colon. The copied tokens take
		// their position from the first non-comment token after the comma.

		while (iterator.hasNext()) {
			IToken token = iterator.next();
			// This index refers to the original token list, which is why the prefix and reference
			// token are taken from tokens, not result.
			int currentIndex = iterator.getCurrentIndex();

			switch (token.getType()) {
			case DOT:
				lastDot = currentIndex;
				lastColon = NO_POSITION;
				break;
			case COLON:
				if (lastColon == NO_POSITION) {
					lastColon = currentIndex;
				}
				// The colon is never copied to the result; only the first colon of a statement
				// marks the end of the prefix, and later ones are dropped too.
				continue;
			case COMMA:
				// Commas inside parentheses, or in a statement without a colon, are kept
				// unchanged.
				if (!iterator.isTopLevel() || lastColon == NO_POSITION) {
					break;
				}
				// this is an ABAP chain sentence! Replace the comma with a dot
				// and add the transformed statement to the result
				result.add(TokenStreamUtils.createToken(token, ".", // $NON-NLS-1$
						ETokenType.DOT));
				// The repeated prefix is the original tokens after the last dot up to the first
				// colon; with no dot yet, lastDot is -1 and the prefix starts at index 0. Example:
				// "WRITE: a, b." becomes "WRITE a. WRITE b.", the final dot being the original
				// one.
				IToken reference = getReferenceToken(tokens, currentIndex);
				// copy tokens between lastDot and lastColon
				List<IToken> toRepeat = tokens.subList(lastDot + 1, lastColon);
				result.addAll(TokenStreamUtils.copyTokens(reference, toRepeat));
				// we should not add the original comma to the result
				continue;
			default:
				break;

			}
			result.add(token);
		}

		return result;
	}

	/**
	 * Finds the reference token for the current token, which is the first
	 * non-comment token after the current token. It is used to obtain the
	 * position of the generated tokens. If there is none, the current token
	 * is returned.
	 */
	private static IToken getReferenceToken(List<IToken> tokens,
			int currentIndex) {
		for (IToken nextToken : tokens.subList(currentIndex + 1,
				tokens.size())) {
			if (nextToken.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				// skip comments
				continue;

			}
			return nextToken;
		}
		// This is reached when the comma is the last token or only comments follow it.
		return tokens.get(currentIndex);
	}

	/**
	 * Uncomments ABAP function interface comments. Example input:
	 *
	 * <pre>
	 * FUNCTION XYZ.
	 * *"---------------------------
	 * *"...
	 * *"é...
	 * *"---------------------------
	 * CODE
	 * </pre>
	 *
	 * gets transformed into:
	 *
	 * <pre>
	 * FUNCTION XYZ.
	 * ...
	 * é...
	 * CODE
	 * </pre>
	 */
	private static List<IToken> uncommentFunctionInterface(List<IToken> tokens,
			String uniformPath) {
		int functionTokenIndex = TokenStreamUtils.firstTokenOfType(tokens,
				ETokenType.FUNCTION);

		// Only the first FUNCTION token is considered, and it must be followed by exactly one
		// token and then a dot.
		if (functionTokenIndex == NO_POSITION || tokens.size() < functionTokenIndex + 3
				|| tokens.get(functionTokenIndex + 2).getType() != ETokenType.DOT) {
			// - the function statement is invalid
			return tokens;
		}
		if (functionTokenIndex > 0
				&& tokens.get(functionTokenIndex - 1).getType() == ETokenType.CALL) {
			// - its a function call "CALL FUNCTION ... "
			return tokens;
		}

		List<IToken> result = new ArrayList<>(
				tokens.subList(0, functionTokenIndex + 3));

		boolean isWithinInterfaceComment = false;
		int processedOriginalTokens = functionTokenIndex + 3;
		while (processedOriginalTokens < tokens.size()) {
			IToken token = tokens.get(processedOriginalTokens++);
			if (token.getType() == ETokenType.TRADITIONAL_COMMENT
					&& token.getText().equals(INTERFACE_COMMENT_BOUNDARY)) {
				if (isWithinInterfaceComment) {
					// remove the previous dot and create a new dot after this
					// boundary comment, to make sure the extracted interface
					// looks exactly like a regular function statement
					result.remove(functionTokenIndex + 2);
					result.add(TokenStreamUtils.createToken(token, ".", // $NON-NLS-1$
							ETokenType.DOT));
					// Only the first interface block is handled; the remaining tokens are appended
					// unchanged below.
					break;
				}
				isWithinInterfaceComment = true;
				continue;
			}

			if (isWithinInterfaceComment) {
				// we found an interface comment that needs to be handled!

				// transform the interface comment, copy the tokens and add them
				// to the result
				result.addAll(TokenStreamUtils.copyTokens(token,
						transformInterfaceCommentToCode(uniformPath, token)));

				// don't add the original (comment- or string token) to the
				// result!
			} else {
				result.add(token);
			}
		}

		// If no closing boundary was found, the loop consumed everything and this adds nothing.
		result.addAll(tokens.subList(processedOriginalTokens, tokens.size()));
		return result;
	}

	/**
	 * Transform the token of type {@link ETokenType#TRADITIONAL_COMMENT} into
	 * code, namely, by stripping the prefix and re-parsing the text contained
	 * within the token.
	 *
	 * @param uniformPath
	 *            the uniform path passed on to the scanner.
	 */
	private static @NonNull List<IToken> transformInterfaceCommentToCode(
			String uniformPath, IToken token) {
		String uncommentedText = StringUtils.stripPrefix(token.getText(),
				INTERFACE_COMMENT_PREFIX);
		return ScannerUtils.getTokens(uncommentedText, ELanguage.ABAP,
				uniformPath);
	}

	/**
	 * Checks whether the given tokens were generated from an ABAP chain
	 * (Kettensatz) statement, i.e. whether the first two tokens share the same
	 * offset.
	 * 
	 * @param includedTokens
	 *            the tokens to check.
	 * 
	 * @return true if the first two tokens have the same offset.
	 * 
	 */
	public static boolean isGeneratedFromAbapKettensatzStatement(
			UnmodifiableList<IToken> includedTokens) {
		if (includedTokens.size() < 2) {
			return false;
		}
		// Copied chain tokens share their reference token's position, so equal offsets mark
		// generated statements.
		if (includedTokens.get(0).getOffset() == includedTokens.get(1)
				.getOffset()) {
			return true;
		}

		return false;
	}

}
