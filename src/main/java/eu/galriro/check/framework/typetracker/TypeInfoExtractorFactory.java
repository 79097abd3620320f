package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.commons.logging.ILogger;

/** Creates the {@link ITypeInfoExtractor} of a language. */
public final class TypeInfoExtractorFactory {

	/** Not instantiable. */
	private TypeInfoExtractorFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the type info extractor of the language (the logger may be null). A language without its own
	 * extractor gets one that finds no variables.
	 */
	public static ITypeInfoExtractor getTypeInfoExtractor(ELanguage language, ILogger logger) {
		switch (language) {
		default:
			return new TypeInfoExtractorBase() {
				// finds no variables
			};
		}
	}
}
