package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * A language-specific utils class.
 */
public interface ILanguageUtils {

	/** Returns the language for which the utils provide methods. */
	ELanguage getLanguage();
}
