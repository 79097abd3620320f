package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.abap.AbapTypeInfoExtractor;

import java.util.List;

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
		case JAVA:
			return new JavaTypeInfoExtractor();
		case CS:
			return new CsTypeInfoExtractor();
		default:
			return new TypeInfoExtractorBase() {
				// finds no variables
			};
		}
	}

	/**
	 * Returns the type info extractor of the language for the given top-level entities of a file, which ABAP needs
	 * to find the declarations of implemented methods.
	 */
	public static ITypeInfoExtractor getTypeInfoExtractor(ELanguage language, List<ShallowEntity> rootEntities,
			ILogger logger) {
		if (language == ELanguage.ABAP) {
			return new AbapTypeInfoExtractor(rootEntities, logger);
		}
		return getTypeInfoExtractor(language, logger);
	}
}
