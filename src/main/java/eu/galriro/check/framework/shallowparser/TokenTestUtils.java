package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.List;

import org.assertj.core.api.Assertions;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Helpers for tests on token streams. Delegates to
 * {@link eu.galriro.check.framework.shallowparser.util.TokenTestUtils} and adds Java scanning and
 * assertions on token lists.
 */
public final class TokenTestUtils {

	/** Constant for an empty list of indices. */
	public static final List<Integer> NO_INDICES =
			eu.galriro.check.framework.shallowparser.util.TokenTestUtils.NO_INDICES;

	/** Constant for an empty list of token types. */
	public static final List<ETokenType> NO_TYPES =
			eu.galriro.check.framework.shallowparser.util.TokenTestUtils.NO_TYPES;

	/** Not instantiable. */
	private TokenTestUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Scans the input as Java. */
	public static List<IToken> tokenizeJava(String input) {
		return eu.galriro.check.framework.shallowparser.util.TokenTestUtils.tokenize(input, ELanguage.JAVA);
	}

	/** Returns an {@link EnumSet} of the given types (empty for none). */
	public static EnumSet<ETokenType> asEnumSet(ETokenType... types) {
		return eu.galriro.check.framework.shallowparser.util.TokenTestUtils.asEnumSet(types);
	}

	/** Asserts that both lists have tokens of the same types and texts, in the same order. */
	public static void assertTokensEqual(List<IToken> actual, List<IToken> expected) {
		Assertions.assertThat(describe(actual)).isEqualTo(describe(expected));
	}

	/** Asserts that both lists hold token lists that are equal by {@link #assertTokensEqual(List, List)}. */
	public static void assertTokenListsEqual(List<List<IToken>> actual, List<List<IToken>> expected) {
		Assertions.assertThat(CollectionUtils.map(actual, TokenTestUtils::describe))
				.isEqualTo(CollectionUtils.map(expected, TokenTestUtils::describe));
	}

	/** Returns each token as its type and text, e.g. <code>IDENTIFIER x</code>. */
	private static List<String> describe(List<IToken> tokens) {
		return CollectionUtils.map(tokens, token -> token.getType() + " " + token.getText());
	}
}
