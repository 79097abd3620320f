package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates the {@link TypeTracker} of a language. */
public final class TypeTrackerFactory {

	/** Not instantiable. */
	private TypeTrackerFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the type tracker of the language. */
	public static TypeTracker createTypeTracker(ELanguage language) {
		return new TypeTracker(language);
	}
}
