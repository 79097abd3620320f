package eu.galriro.check.framework.preprocessor.c.new_c_preprocessor;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers of the new C preprocessor. */
public final class NewCPreprocessingUtils {

	/** Hidden constructor. */
	private NewCPreprocessingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Scans the content of a macro or directive as C++ (see {@link CPreprocessingUtils#scanMacroContent}). */
	public static List<IToken> scanMacroContent(String content) {
		return CPreprocessingUtils.scanMacroContent(content, ELanguage.CPP);
	}

	/**
	 * Returns the tokens of the given replacements (ordered by their start, not overlapping) applied to the given
	 * tokens.
	 */
	public static List<IToken> applyReplacements(List<PreprocessorTokenReplacement> replacements,
			List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		int next = 0;
		for (PreprocessorTokenReplacement replacement : replacements) {
			result.addAll(tokens.subList(next, replacement.originalTokensStartIndex));
			result.addAll(replacement.replacementTokens);
			next = Math.min(replacement.originalTokensEndIndex, tokens.size());
		}
		result.addAll(tokens.subList(next, tokens.size()));
		return result;
	}
}
