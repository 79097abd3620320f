package eu.galriro.check.framework.util;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** The {@link ILanguageUtils} of the languages. */
public final class LanguageUtils {

	/** Utils for Java. */
	public static final JavaLanguageUtils JAVA = new JavaLanguageUtils();

	/** Utils for C#. */
	public static final CsLanguageUtils CS = new CsLanguageUtils();

	/** Not instantiable. */
	private LanguageUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
