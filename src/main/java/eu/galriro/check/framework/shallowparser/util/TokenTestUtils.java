package eu.galriro.check.framework.shallowparser.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility methods that are useful in tests that consume tokens as input.
 */
public class TokenTestUtils {

	/** Constant for an empty list of integers. */
	public static final List<Integer> NO_INDICES = CollectionUtils.emptyList();

	/** Constant for an empty list of types. */
	public static final List<ETokenType> NO_TYPES = CollectionUtils.emptyList();

	/** Tokenize the given <code>input</code> in the specified language. */
	public static List<IToken> tokenize(
			String input, ELanguage language) {
		return ScannerUtils.getTokensForTesting(input, language);
	}

	/** Tokenize the given <code>input</code> in the specified language with the specified origin path */
	public static List<IToken> tokenize(
			String input, ELanguage language, String origin) {
		return ScannerUtils.getTokens(input, language, origin);
	}

	/** Comparator that sorts {@link IToken}s according to offset, type and text. */
    public static final Comparator<IToken> TYPE_TEXT_OFFSET_COMPARATOR = Comparator.comparing(IToken::getOffset)
            .thenComparing(IToken::getType)
            .thenComparing(IToken::getText);

	/** Creates an {@link EnumSet} containing the passed <code>sequence</code> */
	public static EnumSet<ETokenType> asEnumSet(ETokenType... sequence) {
		// Starts from an empty set instead of using EnumSet.copyOf, which throws on an empty
		// collection. Calling this with no arguments therefore returns an empty set.
		EnumSet<ETokenType> set = EnumSet.noneOf(ETokenType.class);
		// Duplicate types collapse into one entry, and the set iterates in enum declaration order
		// rather than argument order. A null element makes this call throw NullPointerException.
		set.addAll(Arrays.asList(sequence));
		return set;
	}

}
