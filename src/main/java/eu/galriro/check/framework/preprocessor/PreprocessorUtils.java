package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for the preprocessors. */
public final class PreprocessorUtils {

	/** Hidden constructor. */
	private PreprocessorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the language has a preprocessor: ABAP (chain sentences), IEC 61131-3 and the languages with C
	 * preprocessor lines (the C family and C#).
	 */
	public static boolean hasPreprocessor(ELanguage language) {
		return language == ELanguage.ABAP || language == ELanguage.IEC61131 || language == ELanguage.CS
				|| CPreprocessingUtils.C_PREPROCESSOR_LANGUAGES.contains(language);
	}
}
