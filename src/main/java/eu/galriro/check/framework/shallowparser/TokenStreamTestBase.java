package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

/** Base class for JUnit 3 tests that work on scanned token streams. */
public abstract class TokenStreamTestBase extends TestCase {

	/** Constant for an empty list of indices. */
	protected static final List<Integer> NO_INDICES = TokenTestUtils.NO_INDICES;

	/** Scans the input as Java. */
	protected static List<IToken> tokenizeJava(String input) {
		return TokenTestUtils.tokenizeJava(input);
	}

	/** Returns the given indices as a list, to compare with search results. */
	protected static List<Integer> asArray(Integer... indices) {
		return Arrays.asList(indices);
	}
}
