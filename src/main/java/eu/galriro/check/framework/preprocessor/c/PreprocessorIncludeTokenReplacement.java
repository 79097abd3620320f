package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/** Replaces an include directive by the preprocessed tokens of the included file. */
public class PreprocessorIncludeTokenReplacement extends PreprocessorTokenReplacement {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the included file. */
	public final String includedUniformPath;

	/** Constructor. */
	public PreprocessorIncludeTokenReplacement(List<IToken> replacementTokens, int originalTokensStartIndex,
			int originalTokensEndIndex, PreprocessorUsageInformation preprocessorUsageInformation,
			String includedUniformPath) {
		this(replacementTokens, originalTokensStartIndex, originalTokensEndIndex, preprocessorUsageInformation, null,
				null, includedUniformPath);
	}

	/** Constructor for an include whose preprocessing had errors. */
	public PreprocessorIncludeTokenReplacement(List<IToken> replacementTokens, int originalTokensStartIndex,
			int originalTokensEndIndex, PreprocessorUsageInformation preprocessorUsageInformation, String errorMessage,
			List<String> includeHierarchy, String includedUniformPath) {
		super(replacementTokens, originalTokensStartIndex, originalTokensEndIndex, preprocessorUsageInformation,
				errorMessage, includeHierarchy);
		this.includedUniformPath = includedUniformPath;
	}
}
