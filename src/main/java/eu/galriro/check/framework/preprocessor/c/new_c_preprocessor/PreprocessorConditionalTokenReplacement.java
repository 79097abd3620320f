package eu.galriro.check.framework.preprocessor.c.new_c_preprocessor;

import eu.galriro.check.framework.preprocessor.c.new_c_preprocessor.NewCPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * Removes a conditional directive (#elif, #else, #endif), and for a region that is not taken the region, after an
 * earlier directive of the same chain.
 */
public class PreprocessorConditionalTokenReplacement extends PreprocessorTokenReplacement {

	/** The earlier directive of the chain, e.g. the #if of an #else. */
	public final IToken previousDirective;

	/** Constructor. */
	public PreprocessorConditionalTokenReplacement(IToken previousDirective, List<IToken> replacementTokens,
			int originalTokensStartIndex, int originalTokensEndIndex,
			PreprocessorUsageInformation preprocessorUsageInformation) {
		super(replacementTokens, originalTokensStartIndex, originalTokensEndIndex, preprocessorUsageInformation);
		this.previousDirective = previousDirective;
	}
}
