package eu.galriro.check.framework.preprocessor.c.new_c_preprocessor;

import eu.galriro.check.framework.preprocessor.c.new_c_preprocessor.NewCPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the original tokens from a start index (inclusive) to an end index (exclusive) by other tokens, e.g. a
 * directive by nothing or a macro invocation by its expansion.
 */
public class PreprocessorTokenReplacement {

	/** The tokens that replace the original tokens. */
	public final List<IToken> replacementTokens;

	/** The index of the first replaced original token. */
	public final int originalTokensStartIndex;

	/** The index after the last replaced original token. */
	public final int originalTokensEndIndex;

	/** The macros the replacement depends on. */
	public final PreprocessorUsageInformation preprocessorUsageInformation;

	/** Constructor. */
	public PreprocessorTokenReplacement(List<IToken> replacementTokens, int originalTokensStartIndex,
			int originalTokensEndIndex, PreprocessorUsageInformation preprocessorUsageInformation) {
		this.replacementTokens = new ArrayList<>(replacementTokens);
		this.originalTokensStartIndex = originalTokensStartIndex;
		this.originalTokensEndIndex = originalTokensEndIndex;
		this.preprocessorUsageInformation = preprocessorUsageInformation;
	}

	/** Returns the number of replaced original tokens. */
	public int countReplacedTokens() {
		return originalTokensEndIndex - originalTokensStartIndex;
	}
}
