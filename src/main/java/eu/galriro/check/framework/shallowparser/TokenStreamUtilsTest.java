/*
 * Tests the static token-stream helpers of TokenStreamUtils by tokenizing short Java snippets with
 * TokenTestUtils.tokenizeJava and comparing the returned indices, booleans or token lists with
 * expected values. Each public test sends several cases to a private assert helper, which makes
 * the call and checks the result with AssertJ. Many helpers call both the varargs-array overload
 * and the EnumSet overload built by TokenTestUtils.asEnumSet, and require the same answer from
 * each. Precondition tests pass a negative offset, an end offset past the token count or a zero
 * limit, and declare AssertionError as expected. Most cases use "int x, y;", whose five tokens
 * INT, IDENTIFIER, COMMA, IDENTIFIER and SEMICOLON sit at indices 0 to 4.
 */
package eu.galriro.check.framework.shallowparser;

import static eu.galriro.check.framework.shallowparser.TokenTestUtils.assertTokenListsEqual;
import static eu.galriro.check.framework.shallowparser.TokenTestUtils.assertTokensEqual;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.assertj.core.api.Assertions;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.junit.Test;

/**
 * Tests {@link TokenStreamUtils}.
 */
public class TokenStreamUtilsTest {

	/**
	 * Listed in the same order as CLOSING_BRACKETS, so the same index in both lists holds a
	 * matching pair: LPAREN with RPAREN, LBRACK with RBRACK, LBRACE with RBRACE. Both lists are
	 * shared by the findFirstTopLevel tests that search for a set of types.
	 */
	private static final List<ETokenType> OPENING_BRACKETS = Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE);

	private static final List<ETokenType> CLOSING_BRACKETS = Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE);

	/** Test */
	@Test
	public void testFind() {
		// With no types requested nothing can match, so the expected result is -1, not an
		// exception.
		assertFind("int x, y;", -1);
		// The first identifier is x at index 1. The second identifier, y at index 3, must not be
		// reported.
		assertFind("int x, y;", 1, ETokenType.IDENTIFIER);
		// Either type counts as a match, and INT at index 0 comes before x at index 1.
		assertFind("int x, y;", 0, ETokenType.INT, ETokenType.IDENTIFIER);
		assertFind("int x, y;", -1, ETokenType.LPAREN);
	}

	/**
	 * Checks that firstTokenOfType returns the index of the first token whose type is in types, or
	 * -1 when no token matches.
	 */
	private static void assertFind(String input, int expectedIndex, ETokenType... types) {
		int actualIndex = TokenStreamUtils.firstTokenOfType(TokenTestUtils.tokenizeJava(input), types);
		Assertions.assertThat(actualIndex).isEqualTo(expectedIndex);
	}

	/** Test */
	@Test
	public void testFindWithStartOffset() {
		// A start offset of 6 is past the five tokens, yet the expected result is -1 and not a
		// precondition failure. A start offset beyond the end is therefore accepted.
		assertFindWithStartOffset("int x, y;", 6, -1, ETokenType.IDENTIFIER);
		// The only INT is at index 0, before the start offset of 1, so it is skipped.
		assertFindWithStartOffset("int x, y;", 1, -1, ETokenType.INT);
		// Starting at index 1 skips INT, so the first match is SEMICOLON at index 4.
		assertFindWithStartOffset("int x, y;", 1, 4, ETokenType.INT, ETokenType.SEMICOLON);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testFindStartOffsetPrecondition() {
		// A negative start offset must fail the precondition check, so this call is expected to
		// throw AssertionError.
		assertFindWithStartOffset("int x, y;", -1, 1, ETokenType.IDENTIFIER);
	}

	private static void assertFindWithStartOffset(String input, int startOffset, int expectedIndex,
			ETokenType... types) {
		// Calls the overload that searches from startOffset to the end of the stream.
		int actualIndex = TokenStreamUtils.firstTokenOfType(TokenTestUtils.tokenizeJava(input), startOffset, types);
		Assertions.assertThat(actualIndex).isEqualTo(expectedIndex);
	}

	/** Test */
	@Test
	public void testFindWithEndOffset() {
		// The end offset is exclusive: 2 limits the search to indices 0 and 1, so SEMICOLON at
		// index 4 is out of range.
		assertFindWithEndOffset("int x, y;", 2, -1, ETokenType.SEMICOLON);
		// Identifier x at index 1 lies inside the window from 0 to 2.
		assertFindWithEndOffset("int x, y;", 2, 1, ETokenType.IDENTIFIER);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testFindEndOffsetPrecondition() {
		// An end offset of 6 exceeds the token count of 5 and must throw, even though LPAREN would
		// not be found anyway. A start offset of 6, by contrast, is accepted (see
		// testFindWithStartOffset).
		assertFindWithEndOffset("int x, y;", 6, -1, ETokenType.LPAREN);
	}

	private static void assertFindWithEndOffset(String input, int endOffset, int expectedIndex, ETokenType... types) {
		// The start offset is fixed at 0, so only the end offset varies.
		int actualIndex = TokenStreamUtils.firstTokenOfType(TokenTestUtils.tokenizeJava(input), 0, endOffset, types);
		Assertions.assertThat(actualIndex).isEqualTo(expectedIndex);
	}

	/** Test */
	@Test
	public void testFindLast() {
		// No types means no match, so -1 is expected, as with firstTokenOfType.
		assertFindLast("int x, y;", -1);
		// The last identifier is y at index 3, not x at index 1.
		assertFindLast("int x, y;", 3, ETokenType.IDENTIFIER);
		// INT at 0 and the identifiers at 1 and 3 all match; the highest index, 3, wins.
		assertFindLast("int x, y;", 3, ETokenType.INT, ETokenType.IDENTIFIER);
		assertFindLast("int x, y;", -1, ETokenType.LPAREN);
	}

	/**
	 * The array and EnumSet overloads of lastTokenOfType are checked against the same expected
	 * index, so any change to one overload must keep the two in step.
	 */
	private static void assertFindLast(String input, int expectedIndex, ETokenType... types) {
		List<IToken> tokens = TokenTestUtils.tokenizeJava(input);

		// Uses the same token list for both calls, so the two overloads see identical input.
		int actualIndexWithArray = TokenStreamUtils.lastTokenOfType(tokens, types);
		Assertions.assertThat(actualIndexWithArray).isEqualTo(expectedIndex);

		int actualIndexWithSet = TokenStreamUtils.lastTokenOfType(tokens, TokenTestUtils.asEnumSet(types));
		Assertions.assertThat(actualIndexWithSet).isEqualTo(expectedIndex);
	}

	/** Test */
	@Test
	public void testFindLastWithStartOffset() {
		// A start offset past the end gives -1 rather than a failure, as in the forward search.
		assertFindLastWithStartOffset("int x, y;", 6, -1, ETokenType.IDENTIFIER);
		// The search covers startOffset up to the end, so INT at index 0, before offset 1, is not
		// found.
		assertFindLastWithStartOffset("int x, y;", 1, -1, ETokenType.INT);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testFindLastStartOffsetPrecondition() {
		// A negative start offset is expected to throw AssertionError from the precondition check.
		assertFindLastWithStartOffset("int x, y;", -1, 3, ETokenType.IDENTIFIER);
	}

	private static void assertFindLastWithStartOffset(String input, int startOffset, int expectedIndex,
			ETokenType... types) {
		List<IToken> tokens = TokenTestUtils.tokenizeJava(input);

		// The array overload with a start offset.
		int actualIndexWithArray = TokenStreamUtils.lastTokenOfType(tokens, startOffset, types);
		Assertions.assertThat(actualIndexWithArray).isEqualTo(expectedIndex);

		// The EnumSet overload with a start offset must give the same result.
		int actualIndexWithSet = TokenStreamUtils.lastTokenOfType(tokens, startOffset, TokenTestUtils.asEnumSet(types));
		Assertions.assertThat(actualIndexWithSet).isEqualTo(expectedIndex);
	}

	/** Test */
	@Test
	public void testFindLastWithEndOffset() {
		// An end offset of 0 leaves an empty window, so nothing is found.
		assertFindLastWithEndOffset("int x, y;", 0, -1, ETokenType.IDENTIFIER);
		// End offset 1 covers index 0 only, where INT is found.
		assertFindLastWithEndOffset("int x, y;", 1, 0, ETokenType.INT);
		// The window holds indices 0 to 2, so SEMICOLON at 4 is excluded and INT at 0 is the last
		// match.
		assertFindLastWithEndOffset("int x, y;", 3, 0, ETokenType.INT, ETokenType.SEMICOLON);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testFindLastEndOffsetPrecondition() {
		// End offset 6 is larger than the five tokens, so the precondition fails.
		assertFindLastWithEndOffset("int x, y;", 6, 3, ETokenType.IDENTIFIER);
	}

	private static void assertFindLastWithEndOffset(String input, int endOffset, int expectedIndex,
			ETokenType... types) {
		List<IToken> tokens = TokenTestUtils.tokenizeJava(input);

		// Searches backwards within the half-open range from 0 to endOffset.
		int actualIndexWithArray = TokenStreamUtils.lastTokenOfType(tokens, 0, endOffset, types);
		Assertions.assertThat(actualIndexWithArray).isEqualTo(expectedIndex);

		int actualIndexWithSet = TokenStreamUtils.lastTokenOfType(tokens, 0, endOffset,
				TokenTestUtils.asEnumSet(types));
		Assertions.assertThat(actualIndexWithSet).isEqualTo(expectedIndex);
	}

	/** Test */
	@Test
	public void testFindAll() {
		// When no token matches, the result must equal TokenTestUtils.NO_INDICES.
		assertFindAll("int x, y;", TokenTestUtils.NO_INDICES, ETokenType.LPAREN);
		// Both identifiers are reported, in ascending order: x at 1 and y at 3.
		assertFindAll("int x, y;", Arrays.asList(1, 3), ETokenType.IDENTIFIER);
		// COMMA at 2 and SEMICOLON at 4 match; LPAREN is absent and adds nothing, so an unused
		// type in the set does no harm.
		assertFindAll("int x, y;", Arrays.asList(2, 4), ETokenType.COMMA, ETokenType.SEMICOLON, ETokenType.LPAREN);
	}

	private static void assertFindAll(String input, List<Integer> expectedIndices, ETokenType... types) {
		// findAll takes an EnumSet only; the varargs are converted before the call.
		List<Integer> actualIndices = TokenStreamUtils.findAll(TokenTestUtils.tokenizeJava(input),
				TokenTestUtils.asEnumSet(types));
		Assertions.assertThat(actualIndices).isEqualTo(expectedIndices);
	}

	/** Test */
	@Test
	public void testFindAllWithOffsets() {
		// An end offset of 5 equals the token count and is allowed, which shows the end bound is
		// exclusive.
		assertFindAllWithOffsets("int x, y;", 0, 5, TokenTestUtils.NO_INDICES, ETokenType.LPAREN);
		// End offset 3 keeps indices 0 to 2, so INT at 0 and x at 1 are found but y at 3 is left
		// out.
		assertFindAllWithOffsets("int x, y;", 0, 3, Arrays.asList(0, 1), ETokenType.INT, ETokenType.IDENTIFIER);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testFindAllStartOffsetPrecondition() {
		// A negative start offset must throw.
		assertFindAllWithOffsets("int x, y;", -1, 5, TokenTestUtils.NO_INDICES, ETokenType.LPAREN);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testFindAllEndOffsetPrecondition() {
		// End offset 6 is one past the allowed maximum of 5, so it must throw.
		assertFindAllWithOffsets("int x, y;", 0, 6, TokenTestUtils.NO_INDICES, ETokenType.LPAREN);
	}

	private static void assertFindAllWithOffsets(String input, int startOffset, int endOffset,
			List<Integer> expectedIndices, ETokenType... types) {
		List<Integer> actualIndices = TokenStreamUtils.findAll(TokenTestUtils.tokenizeJava(input), startOffset, endOffset,
				TokenTestUtils.asEnumSet(types));
		Assertions.assertThat(actualIndices).isEqualTo(expectedIndices);
	}

	/** Test */
	@Test
	public void testContainsAny() {
		// An empty type list never matches, so containsAny gives false.
		assertContainsAny("int x, y;", false);
		assertContainsAny("int x, y;", false, ETokenType.LPAREN);
		assertContainsAny("int x, y;", true, ETokenType.COMMA);
		// LPAREN is missing, but IDENTIFIER alone is enough for a true result.
		assertContainsAny("int x, y;", true, ETokenType.LPAREN, ETokenType.IDENTIFIER);
	}

	/**
	 * Both containsAny overloads must agree on every case.
	 */
	private static void assertContainsAny(String input, boolean expectedResult, ETokenType... types) {
		List<IToken> tokens = TokenTestUtils.tokenizeJava(input);

		boolean actualResultWithArray = TokenStreamUtils.containsAny(tokens, types);
		Assertions.assertThat(actualResultWithArray).isEqualTo(expectedResult);

		boolean actualResultWithSet = TokenStreamUtils.containsAny(tokens, TokenTestUtils.asEnumSet(types));
		Assertions.assertThat(actualResultWithSet).isEqualTo(expectedResult);
	}

	/** Test */
	@Test
	public void testContainsAnyWithOffsets() {
		// "int x;" has three tokens: INT 0, IDENTIFIER 1, SEMICOLON 2. The window from 1 to 3
		// leaves out INT.
		assertContainsAnyWithOffsets("int x;", 1, 3, false, ETokenType.INT);
		// Identifier x at index 1 is inside the window.
		assertContainsAnyWithOffsets("int x;", 1, 3, true, ETokenType.IDENTIFIER);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testContainsAnyStartOffsetPrecondition() {
		// A negative start index must throw.
		assertContainsAnyWithOffsets("int x;", -1, 3, false, ETokenType.LPAREN);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testContainsAnyEndOffsetPrecondition() {
		// End index 4 exceeds the three tokens of "int x;".
		assertContainsAnyWithOffsets("int x;", 0, 4, false, ETokenType.LPAREN);
	}

	private static void assertContainsAnyWithOffsets(String input, int startIndex, int endIndex,
			boolean expectedResult, ETokenType... types) {
		List<IToken> tokens = TokenTestUtils.tokenizeJava(input);

		boolean actualResultWithArray = TokenStreamUtils.containsAny(tokens, startIndex, endIndex, types);
		Assertions.assertThat(actualResultWithArray).isEqualTo(expectedResult);

		boolean actualResultWithSet = TokenStreamUtils.containsAny(tokens, startIndex, endIndex,
				TokenTestUtils.asEnumSet(types));
		Assertions.assertThat(actualResultWithSet).isEqualTo(expectedResult);
	}

	/** Test */
	@Test
	public void testContainsAll() {
		// With no required types the condition holds trivially, so the result is true.
		assertContainsAll("int x;", true);
		assertContainsAll("int x;", false, ETokenType.LPAREN);
		assertContainsAll("int x;", true, ETokenType.IDENTIFIER);
		// LPAREN is missing, so the result is false even though IDENTIFIER is present; every
		// listed type must occur.
		assertContainsAll("int x;", false, ETokenType.LPAREN, ETokenType.IDENTIFIER);
		// Both x and the semicolon occur, so all required types are present.
		assertContainsAll("int x;", true, ETokenType.IDENTIFIER, ETokenType.SEMICOLON);
	}

	private static void assertContainsAll(String input, boolean expectedResult, ETokenType... types) {
		boolean actualResult = TokenStreamUtils.containsAll(TokenTestUtils.tokenizeJava(input), types);
		Assertions.assertThat(actualResult).isEqualTo(expectedResult);
	}

	/** Test */
	@Test
	public void testContainsAllWithOffsets() {
		// INT lies at index 0, outside the window starting at 1, so not all types are found.
		assertContainsAllWithOffsets("int x;", 1, 3, false, ETokenType.INT, ETokenType.IDENTIFIER);
		// IDENTIFIER at 1 and SEMICOLON at 2 are both inside the window from 1 to 3.
		assertContainsAllWithOffsets("int x;", 1, 3, true, ETokenType.IDENTIFIER, ETokenType.SEMICOLON);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testContainsAllStartOffsetPrecondition() {
		// A negative start offset must throw.
		assertContainsAllWithOffsets("int x;", -1, 3, false, ETokenType.LPAREN);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testContainsAllEndOffsetPrecondition() {
		// End offset 4 is past the three tokens.
		assertContainsAllWithOffsets("int x;", 0, 4, false, ETokenType.LPAREN);
	}

	private static void assertContainsAllWithOffsets(String input, int startOffset, int endOffset,
			boolean expectedResult, ETokenType... types) {
		boolean actualResult = TokenStreamUtils.containsAll(TokenTestUtils.tokenizeJava(input), startOffset, endOffset,
				types);
		Assertions.assertThat(actualResult).isEqualTo(expectedResult);
	}

	/** Test */
	@Test
	public void testTokenStreamContains() {
		// Single-type variant: x is an IDENTIFIER token.
		assertTokenStreamContains("int x;", ETokenType.IDENTIFIER, true);
		// No parenthesis appears in "int x;".
		assertTokenStreamContains("int x;", ETokenType.LPAREN, false);
	}

	private static void assertTokenStreamContains(String input, ETokenType type, boolean expectedResult) {
		boolean actualResult = TokenStreamUtils.tokenStreamContains(TokenTestUtils.tokenizeJava(input), type);
		Assertions.assertThat(actualResult).isEqualTo(expectedResult);
	}

	/** Test */
	@Test
	public void testTokenStreamContainsWithOffsets() {
		// INT at index 0 is outside the window from 1 to 3.
		assertTokenStreamContainsWithOffsets("int x;", 1, 3, ETokenType.INT, false);
		// x at index 1 is inside the window.
		assertTokenStreamContainsWithOffsets("int x;", 1, 3, ETokenType.IDENTIFIER, true);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testTokenStreamContainsStartOffsetPrecondition() {
		// A negative start offset must throw.
		assertTokenStreamContainsWithOffsets("int x;", -1, 3, ETokenType.INT, false);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testTokenStreamContainsEndOffsetPrecondition() {
		// End offset 4 exceeds the token count of 3.
		assertTokenStreamContainsWithOffsets("int x;", 0, 4, ETokenType.INT, false);
	}

	private static void assertTokenStreamContainsWithOffsets(String input, int startOffset, int endOffset,
			ETokenType type, boolean expectedResult) {
		boolean actualResult = TokenStreamUtils.tokenStreamContains(TokenTestUtils.tokenizeJava(input), startOffset,
				endOffset, type);
		Assertions.assertThat(actualResult).isEqualTo(expectedResult);
	}

	/** Test */
	@Test
	public void testTokenStreamContainsWithClass() {
		// Token classes are compared here, not single types; "int x;" is expected to have no
		// OPERATOR-class token.
		assertTokenStreamContainsWithClass("int x;", ETokenType.ETokenClass.OPERATOR, false);
		// The identifier x gives a token of class IDENTIFIER.
		assertTokenStreamContainsWithClass("int x;", ETokenType.ETokenClass.IDENTIFIER, true);
	}

	private static void assertTokenStreamContainsWithClass(String input, ETokenType.ETokenClass tokenClass,
			boolean expectedResult) {
		boolean actualResult = TokenStreamUtils.tokenStreamContains(TokenTestUtils.tokenizeJava(input), tokenClass);
		Assertions.assertThat(actualResult).isEqualTo(expectedResult);
	}

	/** Test */
	@Test
	public void testContainsSequence() {
		// An empty sequence is trivially contained, so the result is true.
		assertContainsSequence("int x, y;", 0, 5, true);
		// The identifiers at 1 and 3 have a comma between them, and the sequence requires adjacent
		// tokens.
		assertContainsSequence("int x, y;", 0, 5, false, ETokenType.IDENTIFIER, ETokenType.IDENTIFIER);
		// Indices 1, 2 and 3 form the contiguous run IDENTIFIER, COMMA, IDENTIFIER inside the
		// window from 0 to 5.
		assertContainsSequence("int x, y;", 0, 5, true, ETokenType.IDENTIFIER, ETokenType.COMMA, ETokenType.IDENTIFIER);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testContainsSequenceStartOffsetPrecondition() {
		// A negative start offset must throw.
		assertContainsSequence("int x, y;", -1, 5, true, ETokenType.IDENTIFIER);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testContainsSequenceEndOffsetPrecondition() {
		// End offset 6 exceeds the five tokens.
		assertContainsSequence("int x, y;", 0, 6, true, ETokenType.IDENTIFIER);
	}

	private static void assertContainsSequence(String input, int startOffset, int endOffset, boolean expectedResult,
			ETokenType... sequence) {
		// Searches for the sequence as a contiguous run inside the half-open range from
		// startOffset to endOffset.
		boolean actualResult = TokenStreamUtils.containsSequence(TokenTestUtils.tokenizeJava(input), startOffset,
				endOffset, sequence);
		Assertions.assertThat(actualResult).isEqualTo(expectedResult);
	}

	/** Test */
	@Test
	public void testHasTokenTypeSequence() {
		// A start offset of -1 gives false here rather than an AssertionError, unlike the
		// offset-checking helpers above.
		assertHasTokenTypeSequence("int x;", -1, false);
		// An empty sequence at a valid offset matches.
		assertHasTokenTypeSequence("int x;", 0, true);
		// From index 1, IDENTIFIER and SEMICOLON match, but the third element would be past the
		// end, so the result is false.
		assertHasTokenTypeSequence("int x;", 1, false, ETokenType.IDENTIFIER, ETokenType.SEMICOLON,
				ETokenType.IDENTIFIER);
		// An offset past the three tokens gives false, not an exception.
		assertHasTokenTypeSequence("int x;", 5, false, ETokenType.IDENTIFIER);
		// The tokens are java 0, dot 1, util 2, dot 3, List 4, less-than 5, String 6, greater-than
		// 7. At index 4, List is followed by the less-than sign, not by another identifier.
		assertHasTokenTypeSequence("java.util.List<String>", 4, false, ETokenType.IDENTIFIER, ETokenType.IDENTIFIER);
		// The sequence starting exactly at index 4 matches List, less-than, String, greater-than.
		// hasTokenTypeSequence tests only at the given offset and does not search.
		assertHasTokenTypeSequence("java.util.List<String>", 4, true, ETokenType.IDENTIFIER, ETokenType.LT,
				ETokenType.IDENTIFIER, ETokenType.GT);
	}

	private static void assertHasTokenTypeSequence(String input, int startOffset, boolean expected,
			ETokenType... sequence) {
		// Returns whether the sequence matches at startOffset itself.
		boolean result = TokenStreamUtils.hasTokenTypeSequence(TokenTestUtils.tokenizeJava(input), startOffset,
				sequence);
		Assertions.assertThat(result).isEqualTo(expected);
	}

	/** Test */
	@Test
	public void testFindTokenTypeSequence() {
		// An empty sequence is found at the start offset, so the result is 0.
		assertFindTokenTypeSequence("int x;", 0, 0);
		// From index 1 the third element would run past the end, and there is no later start
		// position, so the result is -1.
		assertFindTokenTypeSequence("int x;", 1, -1, ETokenType.IDENTIFIER, ETokenType.SEMICOLON,
				ETokenType.IDENTIFIER);
		// A start offset past the end gives -1.
		assertFindTokenTypeSequence("int x;", 5, -1, ETokenType.IDENTIFIER);
		// From index 4 on, no two identifiers are adjacent, so the result is -1.
		assertFindTokenTypeSequence("java.util.List<String>", 4, -1, ETokenType.IDENTIFIER, ETokenType.IDENTIFIER);
		// The search starts at 2 (util) and moves forward to the first full match, List at index
		// 4. Unlike hasTokenTypeSequence, this method scans ahead.
		assertFindTokenTypeSequence("java.util.List<String>", 2, 4, ETokenType.IDENTIFIER, ETokenType.LT,
				ETokenType.IDENTIFIER, ETokenType.GT);
	}

	private static void assertFindTokenTypeSequence(String input, int startOffset, int expected,
			ETokenType... sequence) {
		int result = TokenStreamUtils.firstTokenOfTypeSequence(TokenTestUtils.tokenizeJava(input), startOffset,
				sequence);
		Assertions.assertThat(result).isEqualTo(expected);
	}

	/** Test */
	@Test
	public void testFindTokenTypeSequences() {
		// The tokens of "foo.bar.foo" are foo 0, dot 1, bar 2, dot 3, foo 4. IDENTIFIER DOT
		// IDENTIFIER matches at 0 and again at 2, so overlapping matches sharing bar are both
		// reported.
		assertFindTokenTypeSequences("foo.bar.foo", 0, Arrays.asList(0, 2), ETokenType.IDENTIFIER, ETokenType.DOT,
				ETokenType.IDENTIFIER);
		// No position has two dots in a row, so the result is empty.
		assertFindTokenTypeSequences("foo.bar.foo", 0, TokenTestUtils.NO_INDICES, ETokenType.IDENTIFIER, ETokenType.DOT,
				ETokenType.DOT);
		// Starting at 2 leaves out the match at 0, and only index 2 is reported.
		assertFindTokenTypeSequences("foo.bar.foo", 2, Arrays.asList(2), ETokenType.IDENTIFIER, ETokenType.DOT,
				ETokenType.IDENTIFIER);
		// From 3 the first token is a dot, and at 4 only one token remains, so nothing matches.
		assertFindTokenTypeSequences("foo.bar.foo", 3, TokenTestUtils.NO_INDICES, ETokenType.IDENTIFIER, ETokenType.DOT,
				ETokenType.IDENTIFIER);
	}

	private static void assertFindTokenTypeSequences(String input, int startOffset, List<Integer> expectedIndices,
			ETokenType... sequence) {
		// Returns the start index of every match found from startOffset on, in ascending order.
		List<Integer> result = TokenStreamUtils.firstTokenOfTypeSequences(TokenTestUtils.tokenizeJava(input),
				startOffset, sequence);
		Assertions.assertThat(result).isEqualTo(expectedIndices);
	}

	/** Test */
	@Test
	public void testHasTypes() {
		// The stream "foo" has one token, and two types are given, so the result is false. A type
		// list longer than the stream fails.
		assertHasTypes("foo", false, ETokenType.IDENTIFIER, ETokenType.DOT);
		assertHasTypes("foo", true, ETokenType.IDENTIFIER);
		// "String x;" has the types IDENTIFIER, IDENTIFIER, SEMICOLON, and the second position
		// does not match DOT.
		assertHasTypes("String x;", false, ETokenType.IDENTIFIER, ETokenType.DOT, ETokenType.SEMICOLON);
		// All three positions match in order, so hasTypes gives true.
		assertHasTypes("String x;", true, ETokenType.IDENTIFIER, ETokenType.IDENTIFIER, ETokenType.SEMICOLON);
	}

	private static void assertHasTypes(String input, boolean expected, ETokenType... types) {
		boolean result = TokenStreamUtils.hasTypes(TokenTestUtils.tokenizeJava(input), types);
		Assertions.assertThat(result).isEqualTo(expected);
	}

	/** Test */
	@Test
	public void testTokensBetween() {
		// Returns the tokens strictly between INT and SEMICOLON, which are x, the comma and y. The
		// boundary tokens themselves are excluded.
		assertTokensBetween("int x, y;", ETokenType.INT, ETokenType.SEMICOLON, "x, y");
		// No LPAREN is present as a start marker, so the result is empty.
		assertTokensBetween("int x, y;", ETokenType.LPAREN, ETokenType.SEMICOLON, "");
		// No RPAREN is present as an end marker, so the result is empty.
		assertTokensBetween("int x, y;", ETokenType.INT, ETokenType.RPAREN, "");
	}

	/** Test */
	@Test
	public void testTokensBetweenEnumSet() {
		// With sets, any member can act as a boundary: INT starts and SEMICOLON ends, while the
		// absent LPAREN and RPAREN are ignored.
		assertTokensBetween("int x, y;", EnumSet.of(ETokenType.INT, ETokenType.LPAREN),
				EnumSet.of(ETokenType.SEMICOLON, ETokenType.RPAREN), "x, y");
		// None of the start types occurs, so the result is empty.
		assertTokensBetween("int x, y;", EnumSet.of(ETokenType.LPAREN), EnumSet.of(ETokenType.SEMICOLON,
				ETokenType.RPAREN), "");
		// The start type INT is found, but no end type occurs, so the result is empty.
		assertTokensBetween("int x, y;", EnumSet.of(ETokenType.INT, ETokenType.LPAREN), EnumSet.of(ETokenType.RPAREN),
				"");
	}

	private static void assertTokensBetween(String input, ETokenType startType, ETokenType endType, String expected) {
		// The expected tokens come from tokenizing the expected text separately, and
		// assertTokensEqual compares the two lists.
		List<IToken> actualTokens = TokenStreamUtils.tokensBetween(TokenTestUtils.tokenizeJava(input), startType,
				endType);
		assertTokensEqual(actualTokens, TokenTestUtils.tokenizeJava(expected));
	}

	private static void assertTokensBetween(String input, EnumSet<ETokenType> startTypes, EnumSet<ETokenType> endTypes,
			String expected) {
		List<IToken> actualTokens = TokenStreamUtils.tokensBetween(TokenTestUtils.tokenizeJava(input), startTypes,
				endTypes);
		assertTokensEqual(actualTokens, TokenTestUtils.tokenizeJava(expected));
	}

	/** Test */
	@Test
	public void testFindMatchingClosingToken() {
		// The tokens of "(int a)" are paren 0, int 1, a 2, paren 3. The offset 1 is the token just
		// after the opening parenthesis, and the match is at 3.
		assertFindMatchingClosingToken("(int a)", 1, ETokenType.LPAREN, ETokenType.RPAREN, 3);
		// The tokens of "((a))" are open 0, open 1, a 2, close 3, close 4. Scanning from 1, the
		// inner open parenthesis raises the depth and the close at 3 lowers it, so only the close
		// at 4 balances the outer opening. This shows the offset is the token after the opening
		// parenthesis, not the parenthesis itself.
		assertFindMatchingClosingToken("((a))", 1, ETokenType.LPAREN, ETokenType.RPAREN, 4);
		// The tokens of "((a)" are open 0, open 1, a 2, close 3. The close at 3 only balances the
		// inner parenthesis, so no match exists and the result is -1.
		assertFindMatchingClosingToken("((a)", 1, ETokenType.LPAREN, ETokenType.RPAREN, -1);
	}

	private static void assertFindMatchingClosingToken(String input, int offset, ETokenType openingType,
			ETokenType closingType, int expectedIndex) {
		// Counts nesting of openingType and closingType from offset forward and returns the index
		// of the closing token that balances an opening token before offset.
		int actualIndex = TokenStreamUtils.findMatchingClosingToken(TokenTestUtils.tokenizeJava(input), offset,
				openingType, closingType);
		Assertions.assertThat(actualIndex).isEqualTo(expectedIndex);
	}

	/** Test */
	@Test
	public void testFindMatchingOpeningToken() {
		// The offset 2 is the token a, just before the closing parenthesis at 3. Scanning
		// backwards finds the matching open parenthesis at 0.
		assertFindMatchingOpeningToken("(int a)", 2, ETokenType.LPAREN, ETokenType.RPAREN, 0);
		// In "((a))" the offset 3 is the inner close parenthesis, which adds a level; the open
		// parenthesis at 1 cancels it, and the open at 0 matches. The closing token being balanced
		// is therefore the one at offset + 1.
		assertFindMatchingOpeningToken("((a))", 3, ETokenType.LPAREN, ETokenType.RPAREN, 0);
		// The tokens of "(a))" are open 0, a 1, close 2, close 3. Scanning backwards from 3 goes
		// two levels deep and only one open parenthesis exists, so the result is -1.
		assertFindMatchingOpeningToken("(a))", 3, ETokenType.LPAREN, ETokenType.RPAREN, -1);
	}

	private static void assertFindMatchingOpeningToken(String input, int offset, ETokenType openingType,
			ETokenType closingType, int expectedIndex) {
		int actualIndex = TokenStreamUtils.findMatchingOpeningToken(TokenTestUtils.tokenizeJava(input), offset,
				openingType, closingType);
		Assertions.assertThat(actualIndex).isEqualTo(expectedIndex);
	}

	/** Test */
	@Test
	public void testFindFirstTopLevel() {
		// Without bracket types every token counts as top level; LPAREN is simply absent.
		assertFindFirstTopLevel("int x;", ETokenType.LPAREN, TokenTestUtils.NO_TYPES, TokenTestUtils.NO_TYPES, -1);
		// With no brackets defined, x at index 1 is the first identifier.
		assertFindFirstTopLevel("int x;", ETokenType.IDENTIFIER, TokenTestUtils.NO_TYPES, TokenTestUtils.NO_TYPES, 1);
		// The tokens of "(a){b}c" are open paren 0, a 1, close paren 2, open brace 3, b 4, close
		// brace 5, c 6. The identifiers a and b are nested, so c at 6 is the first top-level
		// identifier.
		assertFindFirstTopLevel("(a){b}c", ETokenType.IDENTIFIER, Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACE),
				Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACE), 6);
	}

	private static void assertFindFirstTopLevel(String input, ETokenType searchType, List<ETokenType> openingTypes,
			List<ETokenType> closingTypes, int expectedIndex) {
		// Opening and closing types are given as parallel lists, like OPENING_BRACKETS and
		// CLOSING_BRACKETS.
		int actualIndex = TokenStreamUtils.findFirstTopLevel(TokenTestUtils.tokenizeJava(input), searchType,
				openingTypes, closingTypes);
		Assertions.assertThat(actualIndex).isEqualTo(expectedIndex);
	}

	/** Test */
	@Test
	public void testFindFirstTopLevelWithSet() {
		// Searching for IDENTIFIER or SEMICOLON in "int x;" finds x at index 1 at top level.
		assertFindFirstTopLevelWithSet("int x;", 1);
		// The tokens of "(1){2};" are open paren 0, 1 at 1, close paren 2, open brace 3, 2 at 4,
		// close brace 5, semicolon 6. The first top-level search hit is the semicolon at 6.
		assertFindFirstTopLevelWithSet("(1){2};", 6);
	}

	private static void assertFindFirstTopLevelWithSet(String input, int expectedIndex) {
		// Uses all three bracket pairs, so parentheses, square brackets and braces all count as
		// nesting.
		int actualIndex = TokenStreamUtils.findFirstTopLevel(TokenTestUtils.tokenizeJava(input),
				EnumSet.of(ETokenType.IDENTIFIER, ETokenType.SEMICOLON), OPENING_BRACKETS, CLOSING_BRACKETS);
		Assertions.assertThat(actualIndex).isEqualTo(expectedIndex);
	}

	/** Test */
	@Test
	public void testFindFirstTopLevelWithStartOffset() {
		// The tokens are int 0, open paren 1, x 2, close paren 3, comma 4, y 5, semicolon 6.
		// Starting at 1 skips INT, and x is nested, so y at 5 is the first top-level match.
		assertFindFirstTopLevelWithStartOffset("int (x), y;", 1, EnumSet.of(ETokenType.INT, ETokenType.IDENTIFIER), 5);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testFindFirstTopLevelStartOffsetPrecondition() {
		// A negative start offset must throw.
		assertFindFirstTopLevelWithStartOffset("int x;", -1, EnumSet.of(ETokenType.IDENTIFIER, ETokenType.SEMICOLON),
				1);
	}

	private static void assertFindFirstTopLevelWithStartOffset(String input, int startOffset,
			EnumSet<ETokenType> searchTypes, int expectedIndex) {
		int actualIndex = TokenStreamUtils.findFirstTopLevel(TokenTestUtils.tokenizeJava(input), startOffset,
				searchTypes, OPENING_BRACKETS, CLOSING_BRACKETS);
		Assertions.assertThat(actualIndex).isEqualTo(expectedIndex);
	}

	/** Test */
	@Test
	public void testTokensBetweenWithNesting() {
		// No LT exists in the input, so the result is empty.
		assertTokensBetweenWithNesting("void foo(int a, int b)", "", ETokenType.LT, ETokenType.GT);
		// The parameter list is never closed, so the result is empty instead of running to the
		// end.
		assertTokensBetweenWithNesting("void foo(int a, int b", "", ETokenType.LPAREN, ETokenType.RPAREN);
		// The tokens strictly inside the outermost parentheses are returned, without the
		// parentheses themselves.
		assertTokensBetweenWithNesting("void foo(int a, int b)", "int a, int b", ETokenType.LPAREN, ETokenType.RPAREN);
	}

	private static void assertTokensBetweenWithNesting(String input, String expected, ETokenType openingType,
			ETokenType closingType) {
		List<IToken> actualTokens = TokenStreamUtils.tokensBetweenWithNesting(TokenTestUtils.tokenizeJava(input),
				openingType, closingType);
		// Tokenizes the expected text so it can be compared token by token.
		List<IToken> expectedTokens = TokenTestUtils.tokenizeJava(expected);

		assertTokensEqual(actualTokens, expectedTokens);
	}

	/** Test */
	@Test
	public void testTokensBetweenWithNestingWithOffset() {
		// The tokens of "foo(a=(), b=())" put the outer parentheses at 1 and 11. The empty inner
		// pairs are kept in the result, and only the balancing parenthesis at 11 ends it.
		assertTokensBetweenWithNestingWithOffset("foo(a=(), b=())", "a=(), b=()", 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testTokensBetweenWithNestingStartOffsetPrecondition() {
		// A negative start offset must throw.
		assertTokensBetweenWithNestingWithOffset("foo(a, b)", "a, b", -1, ETokenType.LPAREN, ETokenType.RPAREN);
	}

	private static void assertTokensBetweenWithNestingWithOffset(String input, String expected, int startOffset,
			ETokenType openingType, ETokenType closingType) {
		// The overload with a start offset, which tells the method where in the stream to look for
		// the opening token.
		List<IToken> actualTokens = TokenStreamUtils.tokensBetweenWithNesting(TokenTestUtils.tokenizeJava(input),
				startOffset, openingType, closingType);
		List<IToken> expectedTokens = TokenTestUtils.tokenizeJava(expected);

		assertTokensEqual(actualTokens, expectedTokens);
	}

	/** Test */
	@Test
	public void testSplit() {
		// With no split types the input stays a single part.
		assertSplit("a;b,c", Arrays.asList("a;b,c"));
		// Only the comma splits, so the semicolon stays inside "a;b" and the comma itself is
		// dropped from both parts.
		assertSplit("a;b,c", Arrays.asList("a;b", "c"), ETokenType.COMMA);
		// Both separator types split, giving three parts without any separators.
		assertSplit("a;b,c", Arrays.asList("a", "b", "c"), ETokenType.COMMA, ETokenType.SEMICOLON);
	}

	private static void assertSplit(String input, List<String> expected, ETokenType... splitTypes) {
		// Each expected part is tokenized on its own, to compare with the sublists returned by
		// split.
		List<List<IToken>> expectedTokens = CollectionUtils.map(expected,
				part -> TokenTestUtils.tokenizeJava(part));

		List<IToken> tokens = TokenTestUtils.tokenizeJava(input);

		// Both split overloads must produce the same parts.
		List<List<IToken>> actualTokensWithArray = TokenStreamUtils.split(tokens, splitTypes);
		assertTokenListsEqual(actualTokensWithArray, expectedTokens);

		List<List<IToken>> actualTokensWithSet = TokenStreamUtils.split(tokens, TokenTestUtils.asEnumSet(splitTypes));
		assertTokenListsEqual(actualTokensWithSet, expectedTokens);
	}

	/** Test */
	@Test
	public void testSplitWithLimit() {
		// With limit 2 only the first comma splits; the remaining "b,c" keeps its comma as the
		// final part.
		assertSplitWithLimit("a,b,c", Arrays.asList("a", "b,c"), 2, ETokenType.COMMA);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testSplitWithLimitPrecondition() {
		// A limit of 0 violates the precondition and must throw.
		TokenStreamUtils.split(TokenTestUtils.tokenizeJava("a,b"), EnumSet.of(ETokenType.COMMA), 0);
	}

	private static void assertSplitWithLimit(String input, List<String> expected, int limit, ETokenType... splitTypes) {
		List<List<IToken>> expectedTokens = CollectionUtils.map(expected,
				part -> TokenTestUtils.tokenizeJava(part));
		List<List<IToken>> actualTokens = TokenStreamUtils.split(TokenTestUtils.tokenizeJava(input),
				TokenTestUtils.asEnumSet(splitTypes), limit);
		assertTokenListsEqual(actualTokens, expectedTokens);
	}

	/** Test */
	@Test
	public void testSplitWithNesting() {
		// Commas inside parentheses do not split. The angle brackets are not nesting types here,
		// so the comma between <x and y> splits them apart.
		assertSplitWithNesting("x,(y,z),<x,y>", Arrays.asList("x", "(y,z)", "<x", "y>"), ETokenType.COMMA,
				ETokenType.LPAREN, ETokenType.RPAREN);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testSplitWithNestingPrecondition() {
		// A limit of 0 must throw in the nesting variant too.
		TokenStreamUtils.splitWithNesting(TokenTestUtils.tokenizeJava("a,b"), EnumSet.of(ETokenType.COMMA),
				Arrays.asList(ETokenType.LPAREN), Arrays.asList(ETokenType.RPAREN), 0);
	}

	private static void assertSplitWithNesting(String input, List<String> expected, ETokenType splitType,
			ETokenType openingType, ETokenType closingType) {
		List<List<IToken>> expectedTokens = CollectionUtils.map(expected,
				part -> TokenTestUtils.tokenizeJava(part));
		List<List<IToken>> actualTokens = TokenStreamUtils.splitWithNesting(TokenTestUtils.tokenizeJava(input),
				splitType, openingType, closingType);
		assertTokenListsEqual(actualTokens, expectedTokens);
	}

	/** Test */
	@Test
	public void testSplitWithNestingWithLimit() {
		EnumSet<ETokenType> splitTypes = EnumSet.of(ETokenType.COMMA);
		List<ETokenType> openingTypes = Arrays.asList(ETokenType.LPAREN, ETokenType.LT);
		List<ETokenType> closingTypes = Arrays.asList(ETokenType.RPAREN, ETokenType.GT);

		// With no nesting types every comma splits, including the one inside the parentheses.
		assertSplitWithNestingWithLimit("x,(y,z),<x,y>", Arrays.asList("x", "(y", "z)", "<x", "y>"), splitTypes,
				TokenTestUtils.NO_TYPES, TokenTestUtils.NO_TYPES, Integer.MAX_VALUE);
		// Once LT and GT are also nesting types, both bracketed groups stay whole.
		assertSplitWithNestingWithLimit("x,(y,z),<x,y>", Arrays.asList("x", "(y,z)", "<x,y>"), splitTypes, openingTypes,
				closingTypes, Integer.MAX_VALUE);
		// The brackets here do not pair up, yet everything after the first comma stays together.
		// Counting one depth shared by all kinds gives this result: the open parenthesis gives 1,
		// the less-than 2, the close parenthesis 1, and only the final greater-than returns to 0,
		// so no later comma is at depth zero.
		assertSplitWithNestingWithLimit("x,(y,z<,)x,y>", Arrays.asList("x", "(y,z<,)x,y>"), splitTypes, openingTypes,
				closingTypes, Integer.MAX_VALUE);
		// Limit 2 gives at most two parts; the second keeps all the remaining commas.
		assertSplitWithNestingWithLimit("x,(y,z),<x,y>", Arrays.asList("x", "(y,z),<x,y>"), splitTypes, openingTypes,
				closingTypes, 2);
	}

	private static void assertSplitWithNestingWithLimit(String input, List<String> expected,
			EnumSet<ETokenType> splitTypes, List<ETokenType> openingTypes, List<ETokenType> closingTypes, int limit) {
		List<List<IToken>> expectedTokens = CollectionUtils.map(expected,
				part -> TokenTestUtils.tokenizeJava(part));
		// The full overload takes split types, parallel opening and closing lists, and a limit.
		List<List<IToken>> actualTokens = TokenStreamUtils.splitWithNesting(TokenTestUtils.tokenizeJava(input),
				splitTypes, openingTypes, closingTypes, limit);
		assertTokenListsEqual(actualTokens, expectedTokens);
	}

	/** Test */
	@Test
	public void testCount() {
		// No parenthesis appears, so the count is 0.
		assertCount("int x, y;", ETokenType.LPAREN, 0);
		assertCount("int x, y;", ETokenType.COMMA, 1);
		// x and y are both identifiers, so the count is 2.
		assertCount("int x, y;", ETokenType.IDENTIFIER, 2);
	}

	private static void assertCount(String input, ETokenType type, int expectedCount) {
		int actualCount = TokenStreamUtils.count(TokenTestUtils.tokenizeJava(input), type);
		Assertions.assertThat(actualCount).isEqualTo(expectedCount);
	}

	/** Test */
	@Test
	public void testCountWithoutNesting() {
		// The call contains no equals sign.
		assertCountWithoutNesting("a.doSomething();", 0);
		// Both assignments in "a = b = 3;" are at top level, so both count.
		assertCountWithoutNesting("a = b = 3;", 2);
		// Only the first equals sign counts; the two inside the lambda braces are nested,
		// including the one within parentheses.
		assertCountWithoutNesting("a = map(x -> { int a = 2; return (a = 3); });", 1);
	}

	private static void assertCountWithoutNesting(String input, int expectedCount) {
		// Counts EQ tokens outside any pair of braces; parentheses are not nesting types in this
		// call.
		int actualCount = TokenStreamUtils.countWithoutNesting(TokenTestUtils.tokenizeJava(input), ETokenType.EQ,
				ETokenType.LBRACE, ETokenType.RBRACE);
		Assertions.assertThat(actualCount).isEqualTo(expectedCount);
	}

	/** Test */
	@Test
	public void testStartsWith() {
		// An empty sequence is a prefix of any stream.
		assertStartsWith("int x;", true);
		// The first token is INT, not IDENTIFIER.
		assertStartsWith("int x;", false, ETokenType.IDENTIFIER, ETokenType.IDENTIFIER);
		assertStartsWith("int x;", true, ETokenType.INT, ETokenType.IDENTIFIER);
		// A sequence with four elements is longer than the three tokens, so it cannot be a prefix.
		assertStartsWith("int x;", false, ETokenType.INT, ETokenType.IDENTIFIER, ETokenType.SEMICOLON,
				ETokenType.IDENTIFIER);
	}

	private static void assertStartsWith(String input, boolean expectedResult, ETokenType... sequence) {
		boolean actualResult = TokenStreamUtils.startsWith(TokenTestUtils.tokenizeJava(input), sequence);
		Assertions.assertThat(actualResult).isEqualTo(expectedResult);
	}

	/** Test */
	@Test
	public void testEndsWith() {
		// An empty sequence is a suffix of any stream.
		assertEndsWith("int x;", true);
		assertEndsWith("int x;", false, ETokenType.IDENTIFIER, ETokenType.IDENTIFIER);
		// The last two tokens are x and the semicolon.
		assertEndsWith("int x;", true, ETokenType.IDENTIFIER, ETokenType.SEMICOLON);
		// Four types exceed the three tokens, so the result is false.
		assertEndsWith("int x;", false, ETokenType.IDENTIFIER, ETokenType.INT, ETokenType.IDENTIFIER,
				ETokenType.SEMICOLON);
	}

	private static void assertEndsWith(String input, boolean expectedResult, ETokenType... sequence) {
		boolean actualResult = TokenStreamUtils.endsWith(TokenTestUtils.tokenizeJava(input), sequence);
		Assertions.assertThat(actualResult).isEqualTo(expectedResult);
	}

	/** Test */
	@Test
	public void testTokenTypesAt() {
		// An empty sequence matches at a valid offset.
		assertTokenTypesAt("int x;", 0, true);
		assertTokenTypesAt("int x;", 0, true, ETokenType.INT, ETokenType.IDENTIFIER);
		// Index 0 is INT, not IDENTIFIER.
		assertTokenTypesAt("int x;", 0, false, ETokenType.IDENTIFIER, ETokenType.IDENTIFIER);
		// Matching starts exactly at offset 1.
		assertTokenTypesAt("int x;", 1, true, ETokenType.IDENTIFIER, ETokenType.SEMICOLON);
		// An offset past the end gives false rather than an exception, while a negative offset
		// must throw (see the next test).
		assertTokenTypesAt("int x;", 5, false, ETokenType.IDENTIFIER);
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testTokenTypesAtCurrentOffsetPrecondition() {
		// Unlike hasTokenTypeSequence, tokenTypesAt rejects -1 with an AssertionError.
		assertTokenTypesAt("int x;", -1, false, ETokenType.IDENTIFIER);
	}

	private static void assertTokenTypesAt(String input, int offset, boolean expectedResult, ETokenType... sequence) {
		boolean actualResult = TokenStreamUtils.tokenTypesAt(TokenTestUtils.tokenizeJava(input), offset, sequence);
		Assertions.assertThat(actualResult).isEqualTo(expectedResult);
	}

	/** Test */
	@Test
	public void testRemoveAtFront() {
		// An empty stream stays empty.
		assertRemoveAtFront("", ETokenType.IDENTIFIER, "");
		// The leading INT token is removed.
		assertRemoveAtFront("int x;", ETokenType.INT, "x;");
		// The first token is not an IDENTIFIER, so the stream is returned unchanged.
		assertRemoveAtFront("int x;", ETokenType.IDENTIFIER, "int x;");
	}

	private static void assertRemoveAtFront(String input, ETokenType type, String expected) {
		List<IToken> actualTokens = TokenStreamUtils.removeAtFront(TokenTestUtils.tokenizeJava(input), type);
		assertTokensEqual(actualTokens, TokenTestUtils.tokenizeJava(expected));
	}

	/** Test */
	@Test
	public void testRemoveAtEnd() {
		assertRemoveAtEnd("", ETokenType.IDENTIFIER, "");
		// The trailing SEMICOLON is removed.
		assertRemoveAtEnd("int x;", ETokenType.SEMICOLON, "int x");
		// The last token is a semicolon, not an identifier, so nothing is removed.
		assertRemoveAtEnd("int x;", ETokenType.IDENTIFIER, "int x;");
	}

	private static void assertRemoveAtEnd(String input, ETokenType type, String expected) {
		List<IToken> actualTokens = TokenStreamUtils.removeAtEnd(TokenTestUtils.tokenizeJava(input), type);
		assertTokensEqual(actualTokens, TokenTestUtils.tokenizeJava(expected));
	}

	/** Test */
	@Test
	public void testCreateToken() {
		String newText = "this is not really a comma";
		// The token of "test" serves as the reference token for createToken.
		IToken referenceToken = TokenTestUtils.tokenizeJava("test").get(0);

		// Only the new type and text are checked. The test does not examine which properties come
		// from the reference token.
		IToken createdToken = TokenStreamUtils.createToken(referenceToken, newText, ETokenType.COMMA);
		Assertions.assertThat(createdToken.getType()).isEqualTo(ETokenType.COMMA);
		Assertions.assertThat(createdToken.getText()).isEqualTo(newText);
	}

	/** Test */
	@Test
	public void testCopyTokens() {
		List<IToken> tokens = TokenTestUtils.tokenizeJava("int x = 5;");
		// The copy, made with the first token as reference, must match the original token by
		// token.
		List<IToken> copiedTokens = TokenStreamUtils.copyTokens(tokens.get(0), tokens);
		assertTokensEqual(copiedTokens, tokens);
	}

	/** Test */
	@Test
	public void testAddToken() {
		// Position 0 inserts at the front.
		assertAddToken(0);
		assertAddToken(1);
		// Position 3 equals the token count of "int x;", so the token is appended at the end.
		assertAddToken(3);
	}

	private static void assertAddToken(int position) {
		List<IToken> tokens = TokenTestUtils.tokenizeJava("int x;");
		// addToken inserts into the list it is given, as the reads from copiedTokens below show.
		// The untouched tokens list stays as the reference.
		List<IToken> copiedTokens = new ArrayList<>(tokens);
		TokenStreamUtils.addToken(copiedTokens, position, ETokenType.COMMA, ",");

		// Tokens before the insertion point must be unchanged.
		assertTokensEqual(copiedTokens.subList(0, position), tokens.subList(0, position));
		// Tokens after the insertion point must equal the original tail, shifted by one.
		assertTokensEqual(copiedTokens.subList(position + 1, copiedTokens.size()),
				tokens.subList(position, tokens.size()));

		// The inserted token must carry the type and text passed to addToken.
		IToken newToken = copiedTokens.get(position);
		Assertions.assertThat(newToken.getType()).isEqualTo(ETokenType.COMMA);
		Assertions.assertThat(newToken.getText()).isEqualTo(",");
	}

	/** Test */
	@Test(expected = AssertionError.class)
	public void testAddTokenPrecondition() {
		// An empty list is expected to fail the precondition even at position 0.
		TokenStreamUtils.addToken(CollectionUtils.emptyList(), 0, ETokenType.COMMA, ",");
	}

	/** Test */
	@Test
	public void testFindFirstSequence() {
		// ABSTRACT does not occur, so the result is -1.
		assertFindFirstSequence("int x, y;", -1, ETokenType.ABSTRACT);
		assertFindFirstSequence("int x, y;", 0, ETokenType.INT, ETokenType.IDENTIFIER);
		// The first two types match at 0, but ABSTRACT breaks the sequence and no other start
		// works.
		assertFindFirstSequence("int x, y;", -1, ETokenType.INT, ETokenType.IDENTIFIER, ETokenType.ABSTRACT);
		// The four-token run from index 1 ends at the last token, index 4.
		assertFindFirstSequence("int x, y;", 1, ETokenType.IDENTIFIER, ETokenType.COMMA, ETokenType.IDENTIFIER,
				ETokenType.SEMICOLON);
		// A single-element sequence finds the semicolon at 4.
		assertFindFirstSequence("int x, y;", 4, ETokenType.SEMICOLON);
	}

	private static void assertFindFirstSequence(String input, int expectedIndex, ETokenType... types) {
		// This helper refuses an empty sequence, so every case must give at least one type;
		// Assertions.fail stops the test otherwise.
		if (types.length == 0) {
			Assertions.fail("must provide a non-empty argument array");
		}
		List<IToken> tokens = TokenTestUtils.tokenizeJava(input);

		// Searches the whole stream, with tokens.size() as the exclusive end offset.
		int actualIndexWithArray = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, tokens.size(), types);
		Assertions.assertThat(actualIndexWithArray).isEqualTo(expectedIndex);
	}
}
