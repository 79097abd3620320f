package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Analyzes language-specific features of shallow entities, such as imports. Obtain the parser of a
 * language through {@link LanguageFeatureParser#getFeatureParser(ELanguage)}.
 */
public interface ILanguageFeatureParser {

	/** Returns the language this parser handles. */
	ELanguage getLanguage();

	/** Returns whether the given entity is an import (or the language's equivalent). */
	boolean isImport(ShallowEntity entity);

	/** Returns the imported name of an entity for which {@link #isImport(ShallowEntity)} holds. */
	String getImportName(ShallowEntity entity);
}
