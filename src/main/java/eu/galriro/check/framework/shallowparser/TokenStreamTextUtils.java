package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Searches and tests token streams by token text. Texts are compared exactly unless a method says
 * otherwise. Index ranges follow {@link TokenStreamUtils}: start inclusive, end exclusive, and a
 * negative start or an end beyond the stream fails an assertion.
 */
public final class TokenStreamTextUtils {

	/** Not instantiable. */
	private TokenStreamTextUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the texts of the tokens concatenated without separator, e.g. "java.util.List". */
	public static String concatTokenTexts(List<IToken> tokens) {
		return concatTokenTexts(tokens, "");
	}

	/** Returns the texts of the tokens joined with the separator. */
	public static String concatTokenTexts(List<IToken> tokens, String separator) {
		return tokens.stream().map(IToken::getText).collect(Collectors.joining(separator));
	}

	/**
	 * Returns whether the texts of the tokens starting at the start index are the given texts. A
	 * negative start index or a sequence running past the end gives false.
	 */
	public static boolean hasSequence(List<IToken> tokens, int startIndex, boolean caseSensitive, String... texts) {
		if (startIndex < 0 || startIndex + texts.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < texts.length; i++) {
			String text = tokens.get(startIndex + i).getText();
			if (caseSensitive ? !text.equals(texts[i]) : !text.equalsIgnoreCase(texts[i])) {
				return false;
			}
		}
		return true;
	}

	/** Returns the indices of the tokens in the range that are accepted by the predicate. */
	private static List<Integer> findAll(List<IToken> tokens, int startIndex, int endIndex,
			Predicate<IToken> predicate) {
		CCSMAssert.isTrue(startIndex >= 0 && endIndex <= tokens.size(),
				() -> "Invalid range " + startIndex + " to " + endIndex + " for " + tokens.size() + " tokens");
		List<Integer> indices = new ArrayList<>();
		for (int i = startIndex; i < endIndex; i++) {
			if (predicate.test(tokens.get(i))) {
				indices.add(i);
			}
		}
		return indices;
	}

	/** Returns the index of the first token in the range that is accepted by the predicate, or -1. */
	private static int findFirst(List<IToken> tokens, int startIndex, int endIndex, Predicate<IToken> predicate) {
		List<Integer> indices = findAll(tokens, startIndex, endIndex, predicate);
		if (indices.isEmpty()) {
			return -1;
		}
		return indices.getFirst();
	}

	/** Returns the indices of all tokens with the given text. */
	public static List<Integer> findAll(List<IToken> tokens, String text) {
		return findAll(tokens, 0, tokens.size(), token -> token.getText().equals(text));
	}

	/** Returns the indices of the tokens in the range whose text is one of the given texts. */
	public static List<Integer> findAll(List<IToken> tokens, Set<String> texts, int startIndex, int endIndex) {
		return findAll(tokens, startIndex, endIndex, token -> texts.contains(token.getText()));
	}

	/** Returns the index of the first token with the given text, or -1. */
	public static int findFirst(List<IToken> tokens, String text) {
		return findFirst(tokens, 0, tokens.size(), text);
	}

	/** Returns the index of the first token in the range with the given text, or -1. */
	public static int findFirst(List<IToken> tokens, int startIndex, int endIndex, String text) {
		return findFirst(tokens, startIndex, endIndex, token -> token.getText().equals(text));
	}

	/**
	 * Returns the index of the first token from the start index on whose text is one of the given
	 * texts, or -1.
	 */
	public static int findFirst(List<IToken> tokens, int startIndex, Set<String> texts) {
		return findFirst(tokens, startIndex, tokens.size(),
				token -> texts.contains(token.getText()));
	}

	/**
	 * Returns all indices from the start index on where a token of the given type starts a run of
	 * tokens with the given texts (compared case-sensitively), e.g. a {@link ETokenType#DOT} that
	 * starts ". toString ( )".
	 */
	public static List<Integer> findAllSequences(List<IToken> tokens, int startIndex, ETokenType firstTokenType,
			String... texts) {
		return findAll(tokens, startIndex, tokens.size(),
				token -> token.getType() == firstTokenType).stream()
				.filter(index -> hasSequence(tokens, index, true, texts)).toList();
	}
}
