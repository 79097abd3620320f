package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Searches, tests and splits token streams by token type.
 * <p>
 * Index ranges are given as a start index (inclusive) and an end index (exclusive). A negative
 * start index or an end index beyond the stream's size is a programming error and fails an
 * assertion, while a start index beyond the end simply yields an empty range. Searches return -1
 * if nothing is found.
 */
public final class TokenStreamUtils {

	/** The token types that open a nesting: parenthesis, bracket and brace. */
	public static final List<ETokenType> STANDARD_OPENING_TOKEN_TYPES = List.of(ETokenType.LPAREN,
			ETokenType.LBRACK, ETokenType.LBRACE);

	/** The token types that close a nesting, in the order of {@link #STANDARD_OPENING_TOKEN_TYPES}. */
	public static final List<ETokenType> STANDARD_CLOSING_TOKEN_TYPES = List.of(ETokenType.RPAREN,
			ETokenType.RBRACK, ETokenType.RBRACE);

	/** Not instantiable. */
	private TokenStreamUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Asserts that the start index is not negative. */
	private static void checkStart(int startIndex) {
		CCSMAssert.isTrue(startIndex >= 0, () -> "Start index must not be negative: " + startIndex);
	}

	/** Asserts that the start index is not negative and the end index at most the stream size. */
	private static void checkRange(List<IToken> tokens, int startIndex, int endIndex) {
		checkStart(startIndex);
		CCSMAssert.isTrue(endIndex <= tokens.size(),
				() -> "End index " + endIndex + " lies beyond the stream of size " + tokens.size());
	}

	/** Returns a predicate on tokens that accepts the given types. */
	private static Predicate<IToken> ofType(ETokenType... types) {
		List<ETokenType> typeList = Arrays.asList(types);
		return token -> typeList.contains(token.getType());
	}

	/** Returns a predicate on tokens that accepts the given types. */
	private static Predicate<IToken> ofType(Set<ETokenType> types) {
		return token -> types.contains(token.getType());
	}

	/** Returns the index of the first token in the range that is accepted by the predicate, or -1. */
	private static int firstIndex(List<IToken> tokens, int startIndex, int endIndex, Predicate<IToken> predicate) {
		for (int i = startIndex; i < endIndex; i++) {
			if (predicate.test(tokens.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the index of the last token in the range that is accepted by the predicate, or -1. */
	private static int lastIndex(List<IToken> tokens, int startIndex, int endIndex, Predicate<IToken> predicate) {
		for (int i = endIndex - 1; i >= startIndex; i--) {
			if (predicate.test(tokens.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the index of the first token of any of the given types, or -1. */
	public static int firstTokenOfType(List<IToken> tokens, ETokenType... types) {
		return firstTokenOfType(tokens, 0, types);
	}

	/** Returns the index of the first token of any of the given types from the start index on, or -1. */
	public static int firstTokenOfType(List<IToken> tokens, int startIndex, ETokenType... types) {
		checkStart(startIndex);
		return firstIndex(tokens, startIndex, tokens.size(), ofType(types));
	}

	/** Returns the index of the first token of any of the given types in the range, or -1. */
	public static int firstTokenOfType(List<IToken> tokens, int startIndex, int endIndex, ETokenType... types) {
		checkRange(tokens, startIndex, endIndex);
		return firstIndex(tokens, startIndex, endIndex, ofType(types));
	}

	/** Returns the index of the first token of any of the given types in the range, or -1. */
	public static int firstTokenOfType(List<IToken> tokens, int startIndex, int endIndex, Set<ETokenType> types) {
		checkRange(tokens, startIndex, endIndex);
		return firstIndex(tokens, startIndex, endIndex, ofType(types));
	}

	/** Same as {@link #firstTokenOfType(List, ETokenType...)}. */
	public static int find(List<IToken> tokens, ETokenType... types) {
		return firstTokenOfType(tokens, types);
	}

	/** Same as {@link #firstTokenOfType(List, int, ETokenType...)}. */
	public static int find(List<IToken> tokens, int startIndex, ETokenType... types) {
		return firstTokenOfType(tokens, startIndex, types);
	}

	/** Returns the index of the last token of any of the given types, or -1. */
	public static int lastTokenOfType(List<IToken> tokens, ETokenType... types) {
		return lastTokenOfType(tokens, 0, types);
	}

	/** Returns the index of the last token of any of the given types, or -1. */
	public static int lastTokenOfType(List<IToken> tokens, Set<ETokenType> types) {
		return lastTokenOfType(tokens, 0, types);
	}

	/** Returns the index of the last token of any of the given types from the start index on, or -1. */
	public static int lastTokenOfType(List<IToken> tokens, int startIndex, ETokenType... types) {
		return lastTokenOfType(tokens, startIndex, tokens.size(), types);
	}

	/** Returns the index of the last token of any of the given types from the start index on, or -1. */
	public static int lastTokenOfType(List<IToken> tokens, int startIndex, Set<ETokenType> types) {
		return lastTokenOfType(tokens, startIndex, tokens.size(), types);
	}

	/** Returns the index of the last token of any of the given types in the range, or -1. */
	public static int lastTokenOfType(List<IToken> tokens, int startIndex, int endIndex, ETokenType... types) {
		checkRange(tokens, startIndex, endIndex);
		return lastIndex(tokens, startIndex, endIndex, ofType(types));
	}

	/** Returns the index of the last token of any of the given types in the range, or -1. */
	public static int lastTokenOfType(List<IToken> tokens, int startIndex, int endIndex, Set<ETokenType> types) {
		checkRange(tokens, startIndex, endIndex);
		return lastIndex(tokens, startIndex, endIndex, ofType(types));
	}

	/** Same as {@link #lastTokenOfType(List, ETokenType...)}. */
	public static int findLast(List<IToken> tokens, ETokenType... types) {
		return lastTokenOfType(tokens, types);
	}

	/** Returns the index of the first token accepted by the matcher, or -1. */
	public static int firstTokenMatching(List<IToken> tokens, ITokenMatcher matcher) {
		return firstTokenMatching(tokens, 0, matcher);
	}

	/** Returns the index of the first token accepted by the matcher from the start index on, or -1. */
	public static int firstTokenMatching(List<IToken> tokens, int startIndex, ITokenMatcher matcher) {
		checkStart(startIndex);
		return firstIndex(tokens, startIndex, tokens.size(), matcher::matches);
	}

	/** Returns the index of the first token of the given type, or -1. */
	public static int firstTokenMatching(List<IToken> tokens, ETokenType type) {
		return firstTokenMatching(tokens, 0, type);
	}

	/** Returns the index of the first token of the given type from the start index on, or -1. */
	public static int firstTokenMatching(List<IToken> tokens, int startIndex, ETokenType type) {
		return firstTokenMatching(tokens, startIndex, ITokenMatcher.anyOfType(type));
	}

	/** Returns the index of the last token of the given type, or -1. */
	public static int lastTokenMatching(List<IToken> tokens, ETokenType type) {
		return lastIndex(tokens, 0, tokens.size(), ITokenMatcher.anyOfType(type)::matches);
	}

	/**
	 * Returns the first index from the start index on for which the predicate, given the index and
	 * the whole stream, holds, or -1.
	 */
	public static int firstTokenMatchingIndexPredicate(List<IToken> tokens, int startIndex,
			BiPredicate<Integer, List<IToken>> predicate) {
		checkStart(startIndex);
		for (int i = startIndex; i < tokens.size(); i++) {
			if (predicate.test(i, tokens)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the indices of all tokens of the given types. */
	public static List<Integer> findAll(List<IToken> tokens, Set<ETokenType> types) {
		return findAll(tokens, 0, tokens.size(), types);
	}

	/** Returns the indices of all tokens of the given types in the range. */
	public static List<Integer> findAll(List<IToken> tokens, int startIndex, int endIndex, Set<ETokenType> types) {
		checkRange(tokens, startIndex, endIndex);
		List<Integer> indices = new ArrayList<>();
		for (int i = startIndex; i < endIndex; i++) {
			if (types.contains(tokens.get(i).getType())) {
				indices.add(i);
			}
		}
		return indices;
	}

	/** Returns whether the stream contains a token of any of the given types. */
	public static boolean containsAny(List<IToken> tokens, ETokenType... types) {
		return containsAny(tokens, 0, tokens.size(), types);
	}

	/** Returns whether the stream contains a token of any of the given types. */
	public static boolean containsAny(List<IToken> tokens, Set<ETokenType> types) {
		return containsAny(tokens, 0, tokens.size(), types);
	}

	/** Returns whether the range contains a token of any of the given types. */
	public static boolean containsAny(List<IToken> tokens, int startIndex, int endIndex, ETokenType... types) {
		return firstTokenOfType(tokens, startIndex, endIndex, types) != -1;
	}

	/** Returns whether the range contains a token of any of the given types. */
	public static boolean containsAny(List<IToken> tokens, int startIndex, int endIndex, Set<ETokenType> types) {
		return firstTokenOfType(tokens, startIndex, endIndex, types) != -1;
	}

	/** Returns whether the stream contains a token of each of the given types (true for no types). */
	public static boolean containsAll(List<IToken> tokens, ETokenType... types) {
		return containsAll(tokens, 0, tokens.size(), types);
	}

	/** Returns whether the range contains a token of each of the given types (true for no types). */
	public static boolean containsAll(List<IToken> tokens, int startIndex, int endIndex, ETokenType... types) {
		checkRange(tokens, startIndex, endIndex);
		return Arrays.stream(types).allMatch(type -> firstIndex(tokens, startIndex, endIndex, ofType(type)) != -1);
	}

	/** Returns whether the stream contains a token of the given type. */
	public static boolean tokenStreamContains(List<IToken> tokens, ETokenType type) {
		return containsAny(tokens, type);
	}

	/** Returns whether the range contains a token of the given type. */
	public static boolean tokenStreamContains(List<IToken> tokens, int startIndex, int endIndex, ETokenType type) {
		return containsAny(tokens, startIndex, endIndex, type);
	}

	/** Returns whether the stream contains a token of the given token class. */
	public static boolean tokenStreamContains(List<IToken> tokens, ETokenClass tokenClass) {
		return tokens.stream().anyMatch(token -> token.getType().getTokenClass() == tokenClass);
	}

	/** Same as {@link #tokenStreamContains(List, ETokenType)}. */
	public static boolean contains(List<IToken> tokens, ETokenType type) {
		return tokenStreamContains(tokens, type);
	}

	/** Returns the number of tokens of the given type. */
	public static int count(List<IToken> tokens, ETokenType type) {
		return findAll(tokens, Collections.singleton(type)).size();
	}

	/**
	 * Returns the number of tokens of the given type that are not nested between the opening and
	 * the closing type.
	 */
	public static int countWithoutNesting(List<IToken> tokens, ETokenType type, ETokenType openingType,
			ETokenType closingType) {
		return topLevelIndices(tokens, 0, tokens.size(), index -> tokens.get(index).getType() == type,
				List.of(openingType), List.of(closingType), Integer.MAX_VALUE).size();
	}

	/**
	 * Returns whether the token types starting at the given index are the given sequence. Unlike
	 * {@link #tokenTypesAt(List, int, ETokenType...)}, a negative index or a sequence running past
	 * the end just gives false. An empty sequence matches at any index up to the size.
	 */
	public static boolean hasTokenTypeSequence(List<IToken> tokens, int startIndex, ETokenType... sequence) {
		return hasTokenTypeSequence(tokens, startIndex, Arrays.asList(sequence));
	}

	/** Returns whether the token types starting at the given index are the given sequence. */
	public static boolean hasTokenTypeSequence(List<IToken> tokens, int startIndex, List<ETokenType> sequence) {
		if (startIndex < 0 || startIndex + sequence.size() > tokens.size()) {
			return false;
		}
		for (int i = 0; i < sequence.size(); i++) {
			if (tokens.get(startIndex + i).getType() != sequence.get(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether the token types starting at the given (non-negative) index are the given
	 * sequence; an index past the end gives false.
	 */
	public static boolean tokenTypesAt(List<IToken> tokens, int startIndex, ETokenType... sequence) {
		checkStart(startIndex);
		return hasTokenTypeSequence(tokens, startIndex, sequence);
	}

	/** Returns whether the stream starts with the given type sequence. */
	public static boolean startsWith(List<IToken> tokens, ETokenType... sequence) {
		return hasTokenTypeSequence(tokens, 0, sequence);
	}

	/** Returns whether the stream ends with the given type sequence. */
	public static boolean endsWith(List<IToken> tokens, ETokenType... sequence) {
		return hasTokenTypeSequence(tokens, tokens.size() - sequence.length, sequence);
	}

	/** Returns whether the stream's token types are exactly the given types. */
	public static boolean hasTypes(List<IToken> tokens, ETokenType... types) {
		return tokens.size() == types.length && startsWith(tokens, types);
	}

	/** Returns whether the type sequence occurs completely within the range (always for an empty one). */
	public static boolean containsSequence(List<IToken> tokens, int startIndex, int endIndex,
			ETokenType... sequence) {
		return firstTokenOfTypeSequence(tokens, startIndex, endIndex, sequence) != -1;
	}

	/**
	 * Returns the first index from the start index on at which the type sequence occurs, or -1. An
	 * empty sequence occurs at the start index itself.
	 */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int startIndex, ETokenType... sequence) {
		return firstTokenOfTypeSequence(tokens, startIndex, tokens.size(), sequence);
	}

	/** Returns the first index at which the type sequence occurs completely within the range, or -1. */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int startIndex, int endIndex,
			ETokenType... sequence) {
		List<Integer> indices = allStartingIndicesOfTypeSequence(tokens, startIndex, endIndex, sequence);
		if (indices.isEmpty()) {
			return -1;
		}
		return indices.getFirst();
	}

	/**
	 * Returns all indices from the start index on at which the type sequence occurs; overlapping
	 * occurrences are all reported.
	 */
	public static List<Integer> firstTokenOfTypeSequences(List<IToken> tokens, int startIndex,
			ETokenType... sequence) {
		return allStartingIndicesOfTypeSequence(tokens, startIndex, tokens.size(), sequence);
	}

	/** Same as {@link #firstTokenOfTypeSequences(List, int, ETokenType...)}. */
	public static List<Integer> findTokenTypeSequences(List<IToken> tokens, int startIndex, ETokenType... sequence) {
		return firstTokenOfTypeSequences(tokens, startIndex, sequence);
	}

	/**
	 * Returns all indices at which the type sequence occurs completely within the range; overlapping
	 * occurrences are all reported.
	 */
	public static List<Integer> allStartingIndicesOfTypeSequence(List<IToken> tokens, int startIndex, int endIndex,
			ETokenType... sequence) {
		checkRange(tokens, startIndex, endIndex);
		List<Integer> indices = new ArrayList<>();
		for (int i = startIndex; i + sequence.length <= endIndex; i++) {
			if (hasTokenTypeSequence(tokens, i, sequence)) {
				indices.add(i);
			}
		}
		return indices;
	}

	/** Returns the index of the first token that starts at the given character offset, or -1. */
	public static int indexOfByOffset(List<IToken> tokens, int offset) {
		return firstIndex(tokens, 0, tokens.size(), token -> token.getOffset() == offset);
	}

	/** Returns the first token of one of the given types with the given text, or <code>null</code>. */
	public static IToken getTokenByTypeAndText(List<IToken> tokens, String text, Set<ETokenType> types) {
		int index = firstIndex(tokens, 0, tokens.size(),
				token -> types.contains(token.getType()) && token.getText().equals(text));
		if (index == -1) {
			return null;
		}
		return tokens.get(index);
	}

	/**
	 * Returns the tokens that start within the given character offsets (both inclusive), e.g. the
	 * preprocessed tokens that belong to a range of the original text.
	 */
	public static List<IToken> getTokensBetween(List<IToken> tokens, int startOffset, int endOffset) {
		return CollectionUtils.filter(tokens,
				token -> token.getOffset() >= startOffset && token.getOffset() <= endOffset);
	}

	/**
	 * Returns the tokens between the first token of the start type and the next token of the end
	 * type after it, both excluded. If either is missing, the result is empty.
	 */
	public static List<IToken> tokensBetween(List<IToken> tokens, ETokenType startType, ETokenType endType) {
		return tokensBetween(tokens, Set.of(startType), Set.of(endType));
	}

	/**
	 * Returns the tokens between the first token of any start type and the next token of any end
	 * type after it, both excluded. If either is missing, the result is empty.
	 */
	public static List<IToken> tokensBetween(List<IToken> tokens, Set<ETokenType> startTypes,
			Set<ETokenType> endTypes) {
		int startIndex = firstIndex(tokens, 0, tokens.size(), ofType(startTypes));
		if (startIndex == -1) {
			return CollectionUtils.emptyList();
		}
		int endIndex = firstIndex(tokens, startIndex + 1, tokens.size(), ofType(endTypes));
		if (endIndex == -1) {
			return CollectionUtils.emptyList();
		}
		return tokens.subList(startIndex + 1, endIndex);
	}

	/**
	 * Returns the tokens between the first token of the opening type and its matching closing token,
	 * both excluded. If either is missing, the result is empty.
	 */
	public static List<IToken> tokensBetweenWithNesting(List<IToken> tokens, ETokenType openingType,
			ETokenType closingType) {
		return tokensBetweenWithNesting(tokens, 0, openingType, closingType);
	}

	/**
	 * Returns the tokens between the first token of the opening type from the start index on and its
	 * matching closing token, both excluded. If either is missing, the result is empty.
	 */
	public static List<IToken> tokensBetweenWithNesting(List<IToken> tokens, int startIndex, ETokenType openingType,
			ETokenType closingType) {
		int openingIndex = firstTokenOfType(tokens, startIndex, openingType);
		if (openingIndex == -1) {
			return CollectionUtils.emptyList();
		}
		int closingIndex = findMatchingClosingToken(tokens, openingIndex + 1, openingType, closingType);
		if (closingIndex == -1) {
			return CollectionUtils.emptyList();
		}
		return tokens.subList(openingIndex + 1, closingIndex);
	}

	/**
	 * Returns the index of the closing token that matches an opening token just before the given
	 * index (so the search starts at depth one), or -1 if the stream ends first.
	 */
	public static int findMatchingClosingToken(List<IToken> tokens, int startIndex, ETokenType openingType,
			ETokenType closingType) {
		checkStart(startIndex);
		int depth = 1;
		for (int i = startIndex; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == openingType) {
				depth++;
			} else if (type == closingType && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the opening token that matches a closing token just after the given
	 * index, searching backwards from that index (so at depth one), or -1 if the stream's start is
	 * reached first.
	 */
	public static int findMatchingOpeningToken(List<IToken> tokens, int startIndex, ETokenType openingType,
			ETokenType closingType) {
		int depth = 1;
		for (int i = startIndex; i >= 0; i--) {
			ETokenType type = tokens.get(i).getType();
			if (type == closingType) {
				depth++;
			} else if (type == openingType && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the indices in the range that are at the top level of the nesting counted from the
	 * start index and accepted by the predicate, at most <code>maxCount</code> of them. See
	 * {@link NestingAwareTokenIterator} for the depth of the brackets themselves.
	 */
	private static List<Integer> topLevelIndices(List<IToken> tokens, int startIndex, int endIndex,
			IntPredicate predicate, List<ETokenType> openingTypes, List<ETokenType> closingTypes, int maxCount) {
		checkRange(tokens, startIndex, endIndex);
		List<Integer> indices = new ArrayList<>();
		NestingAwareTokenIterator iterator = new NestingAwareTokenIterator(tokens.subList(0, endIndex), startIndex,
				openingTypes, closingTypes);
		while (indices.size() < maxCount && iterator.hasNext()) {
			iterator.next();
			if (iterator.isTopLevel() && predicate.test(iterator.getCurrentIndex())) {
				indices.add(iterator.getCurrentIndex());
			}
		}
		return indices;
	}

	/**
	 * Returns the index of the first token of the searched type that is not nested between opening
	 * and closing types, or -1. An opening token is at the depth outside of its pair, a closing token
	 * at the depth inside it, so searching for a closing type finds the one that closes a pair opened
	 * before the search range.
	 */
	public static int findFirstTopLevel(List<IToken> tokens, ETokenType searchType, List<ETokenType> openingTypes,
			List<ETokenType> closingTypes) {
		return findFirstTopLevel(tokens, 0, searchType, openingTypes, closingTypes);
	}

	/** Like {@link #findFirstTopLevel(List, ETokenType, List, List)}, starting at the start index. */
	public static int findFirstTopLevel(List<IToken> tokens, int startIndex, ETokenType searchType,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		return findFirstTopLevel(tokens, startIndex, Set.of(searchType), openingTypes, closingTypes);
	}

	/** Like {@link #findFirstTopLevel(List, ETokenType, List, List)} for any of the searched types. */
	public static int findFirstTopLevel(List<IToken> tokens, Set<ETokenType> searchTypes,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		return findFirstTopLevel(tokens, 0, searchTypes, openingTypes, closingTypes);
	}

	/**
	 * Like {@link #findFirstTopLevel(List, ETokenType, List, List)} for any of the searched types,
	 * starting at the start index.
	 */
	public static int findFirstTopLevel(List<IToken> tokens, int startIndex, Set<ETokenType> searchTypes,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		return findFirstTopLevelWithIndexPredicate(tokens, startIndex,
				index -> searchTypes.contains(tokens.get(index).getType()), openingTypes, closingTypes);
	}

	/**
	 * Returns the first index from the start index on that is not nested between opening and closing
	 * types and for which the predicate holds, or -1.
	 */
	public static int findFirstTopLevelWithIndexPredicate(List<IToken> tokens, int startIndex,
			IntPredicate predicate, List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		List<Integer> indices = topLevelIndices(tokens, startIndex, tokens.size(), predicate, openingTypes,
				closingTypes, 1);
		if (indices.isEmpty()) {
			return -1;
		}
		return indices.getFirst();
	}

	/**
	 * Returns the indices of the commas in the range that are not nested between opening and closing
	 * types, counting the nesting from the start index.
	 */
	public static List<Integer> getTopLevelCommaIndices(List<IToken> tokens, int startIndex, int endIndex,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		return topLevelIndices(tokens, startIndex, endIndex, index -> tokens.get(index).getType() == ETokenType.COMMA,
				openingTypes, closingTypes, Integer.MAX_VALUE);
	}

	/**
	 * Skips the tokens accepted by the skip predicate from the start index on and returns the index
	 * of the next token if it is of one of the target types, else -1.
	 */
	public static int skipTo(List<IToken> tokens, int startIndex, Predicate<IToken> skipPredicate,
			List<ETokenType> targetTypes) {
		checkStart(startIndex);
		int index = startIndex;
		while (index < tokens.size() && skipPredicate.test(tokens.get(index))) {
			index++;
		}
		if (index < tokens.size() && targetTypes.contains(tokens.get(index).getType())) {
			return index;
		}
		return -1;
	}

	/**
	 * Splits the stream at each token of the split types; the split tokens belong to no part. Empty
	 * parts are kept, but an empty stream gives no part.
	 */
	public static List<List<IToken>> split(List<IToken> tokens, ETokenType... splitTypes) {
		return split(tokens, CollectionUtils.asHashSet(splitTypes));
	}

	/** See {@link #split(List, ETokenType...)}. */
	public static List<List<IToken>> split(List<IToken> tokens, Set<ETokenType> splitTypes) {
		return split(tokens, splitTypes, Integer.MAX_VALUE);
	}

	/**
	 * Splits like {@link #split(List, ETokenType...)} into at most <code>limit</code> (positive)
	 * parts; the last part holds the rest of the stream, split tokens included.
	 */
	public static List<List<IToken>> split(List<IToken> tokens, Set<ETokenType> splitTypes, int limit) {
		return splitWithNesting(tokens, splitTypes, Collections.emptyList(), Collections.emptyList(), limit);
	}

	/** Splits at the tokens of the split type that are not nested between opening and closing type. */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, ETokenType splitType,
			ETokenType openingType, ETokenType closingType) {
		return splitWithNesting(tokens, splitType, List.of(openingType), List.of(closingType));
	}

	/** Splits at the tokens of the split type that are not nested between opening and closing types. */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, ETokenType splitType,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		return splitWithNesting(tokens, Set.of(splitType), openingTypes, closingTypes, Integer.MAX_VALUE);
	}

	/**
	 * Splits like {@link #split(List, Set, int)}, but only at split tokens that are not nested
	 * between opening and closing types. All opening types share one depth counter.
	 */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, Set<ETokenType> splitTypes,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes, int limit) {
		CCSMAssert.isTrue(limit > 0, () -> "The limit must be positive: " + limit);
		List<List<IToken>> parts = new ArrayList<>();
		if (tokens.isEmpty()) {
			return parts;
		}
		int partStart = 0;
		for (int splitIndex : topLevelIndices(tokens, 0, tokens.size(),
				index -> splitTypes.contains(tokens.get(index).getType()), openingTypes, closingTypes, limit - 1)) {
			parts.add(new ArrayList<>(tokens.subList(partStart, splitIndex)));
			partStart = splitIndex + 1;
		}
		parts.add(new ArrayList<>(tokens.subList(partStart, tokens.size())));
		return parts;
	}

	/** Returns the stream without its first token if that is of the given type, else the stream itself. */
	public static List<IToken> removeAtFront(List<IToken> tokens, ETokenType type) {
		if (startsWith(tokens, type)) {
			return tokens.subList(1, tokens.size());
		}
		return tokens;
	}

	/** Returns the stream without its last token if that is of the given type, else the stream itself. */
	public static List<IToken> removeAtEnd(List<IToken> tokens, ETokenType type) {
		if (endsWith(tokens, type)) {
			return tokens.subList(0, tokens.size() - 1);
		}
		return tokens;
	}

	/** Creates a token with the given text and type at the position (and origin) of the reference token. */
	public static IToken createToken(IToken referenceToken, String text, ETokenType type) {
		return referenceToken.newToken(type, referenceToken.getOffset(), referenceToken.getLineNumber(), text,
				referenceToken.getOriginId());
	}

	/** Copies the tokens' types and texts to new tokens at the position of the reference token. */
	public static List<IToken> copyTokens(IToken referenceToken, List<IToken> tokens) {
		return CollectionUtils.map(tokens, token -> createToken(referenceToken, token.getText(), token.getType()));
	}

	/**
	 * Inserts a new token at the position (0 to size) of the non-empty list. The new token takes its
	 * position from the token it is inserted before, or from the last token when appended.
	 */
	public static void addToken(List<IToken> tokens, int position, ETokenType type, String text) {
		CCSMAssert.isFalse(tokens.isEmpty(), "A token can only be added next to an existing one");
		CCSMAssert.isTrue(position >= 0 && position <= tokens.size(), () -> "Invalid position " + position);
		IToken referenceToken = tokens.get(Math.min(position, tokens.size() - 1));
		tokens.add(position, createToken(referenceToken, text, type));
	}

	/** Returns the language of the stream's first token, or <code>null</code> for an empty stream. */
	public static ELanguage getLanguage(List<IToken> tokens) {
		if (tokens.isEmpty()) {
			return null;
		}
		return tokens.getFirst().getLanguage();
	}

	/** Returns the index, or the size of the stream if the index is -1 (not found). */
	public static int endIndexIfNotFound(int index, List<IToken> tokens) {
		if (index == -1) {
			return tokens.size();
		}
		return index;
	}
}
