package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** Replaces a macro invocation by the expansion of the macro. */
public class PreprocessorMacroExpansionTokenReplacement extends PreprocessorTokenReplacement {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The location of the expanded macro's definition. */
	public final TextRegionLocation macroDeclarationLocation;

	/** Constructor. */
	public PreprocessorMacroExpansionTokenReplacement(List<IToken> replacementTokens, int originalTokensStartIndex,
			int originalTokensEndIndex, PreprocessorUsageInformation preprocessorUsageInformation,
			TextRegionLocation macroDeclarationLocation) {
		super(replacementTokens, originalTokensStartIndex, originalTokensEndIndex, preprocessorUsageInformation);
		this.macroDeclarationLocation = macroDeclarationLocation;
	}
}
