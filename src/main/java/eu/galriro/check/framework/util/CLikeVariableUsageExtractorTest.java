/*
 * Checks the variable usage extractor on tokenized Java statements, covering locals and fields
 * with and without shadowing, and filtering by the following token. All tests share one extractor
 * built in setUp with DOT as the access operator.
 */
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTestBase;

import java.util.EnumSet;
import java.util.List;

/**
 * Test for {@link CLikeVariableUsageExtractor}.
 */
public class CLikeVariableUsageExtractorTest extends TokenStreamTestBase {

	/** The extractor under test. */
	private CLikeVariableUsageExtractor extractor;

	/** {@inheritDoc} */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		extractor = createVariableUsageExtractor();
	}

	/** Test. */
	public void testExtractVariables() {
		// Tokens are int 0, xy 1, = 2, foo 3, ( 4, x 5, + 6, 3 7, * 8, x 9, + 10, this 11, . 12, x
		// 13; the x at 13 follows a dot, so as a local only 5 and 9 remain.
		List<IToken> tokens = tokenizeJava("int xy = foo(x + 3 * x + this.x);");
		List<Integer> usageIndices = extractor.extractVariableUsages(tokens, "x", false, false);
		assertEquals(asArray(5, 9), usageIndices);
	}

	/** Test. */
	public void testExtractShadowedVariables() {
		List<IToken> tokens = tokenizeJava("int xy = foo(x + 3 * x + this.x);");
		// Shadowing a local discards every match, so the list is empty.
		List<Integer> usageIndices = extractor.extractVariableUsages(tokens, "x", false, true);
		assertEquals(NO_INDICES, usageIndices);
	}

	/** Test. */
	public void testExtractFields() {
		List<IToken> tokens = tokenizeJava("int xy = foo(x + 3 * x + this.x);");
		List<Integer> usageIndices = extractor.extractVariableUsages(tokens, "x", true, false);
		assertEquals(asArray(5, 9, 13), usageIndices);
	}

	/** Test. */
	public void testExtractShadowedFields() {
		List<IToken> tokens = tokenizeJava("int xy = foo(x + 3 * x + this.x);");
		// Shadowed fields keep only matches preceded by this and the dot, which leaves index 13.
		List<Integer> usageIndices = extractor.extractVariableUsages(tokens, "x", true, true);
		assertEquals(asArray(13), usageIndices);
	}

	/** Test. */
	public void testExtractWithFollowType() {
		// Tokens are x 0, = 1, ( 2, 3 3, + 4, ( 5, x 6, = 7, 5 8, + 9, x 10, ) 11; with EQ as
		// follow type only 0 and 6 stay, since the x at 10 is followed by a parenthesis.
		List<IToken> tokens = tokenizeJava("x = (3 + (x = 5 + x));");
		List<Integer> usageIndices = extractor.extractVariableUsages(tokens, "x", false, false,
				ETokenType.EQ);
		assertEquals(asArray(0, 6), usageIndices);
	}

	/** Creates and returns a default {@link CLikeVariableUsageExtractor} */
	private static CLikeVariableUsageExtractor createVariableUsageExtractor() {
		// Identifier types are included so that a match followed by another identifier is not
		// counted, and copyOf builds a new set, so addAll leaves the shared constant unchanged.
		EnumSet<ETokenType> noVariableSuccessors = EnumSet.copyOf(JavaLanguageUtils.VALID_IDENTIFIERS);
		noVariableSuccessors.addAll(CLikeLanguageUtils.BASIC_NO_VARIABLE_SUCCESSORS);
		return new CLikeVariableUsageExtractor(ETokenType.DOT, noVariableSuccessors);
	}

}
