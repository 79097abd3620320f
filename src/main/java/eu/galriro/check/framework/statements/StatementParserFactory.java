package eu.galriro.check.framework.statements;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates the statement parsers of a language. */
public final class StatementParserFactory {

	/** Not instantiable. */
	private StatementParserFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the variable definition parser of the language, which finds the variables that its type info
	 * extractor finds.
	 * 
	 * @throws CheckException
	 *             if the language has no such parser
	 */
	public static IVariableDefinitionParser getVariableDefinitionParser(ELanguage language) throws CheckException {
		if (language != ELanguage.JAVA) {
			throw new CheckException("There is no variable definition parser for " + language.getReadableName());
		}
		ITypeInfoExtractor extractor = TypeInfoExtractorFactory.getTypeInfoExtractor(language, null);
		return entity -> extractor.extract(entity).stream()
				.map(variable -> new VariableDefinition(variable.getVariableName())).toList();
	}
}
