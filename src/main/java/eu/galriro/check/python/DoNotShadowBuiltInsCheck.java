package eu.galriro.check.python;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

/**
 * Built-in names should not be used as identifier for variables, parameters,
 * methods and types.
 * <p>
 * Python provides a set of built-in classes, functions and module names which
 * should not be shadowed by other uses.
 */
@ACheck(name = "Do not shadow built-ins", description = "Built-in names should not be used as identifier for variables, parameters, methods and  types.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = { ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotShadowBuiltInsCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// check uses of built-ins for types, methods and functions
		for (ShallowEntity type : select("//TYPE")) {
			// Types are checked by name only; their declared variables are not examined.
			analyzeName(type);
		}
		for (ShallowEntity method : select("//METHOD")) {
			// Methods get both a name check and a check of variables declared by the method entity
			// itself, which the STATEMENT and ATTRIBUTE pass does not select.
			analyzeMethod(method);
		}
		for (ShallowEntity entity : select("//STATEMENT | //ATTRIBUTE")) {
			// Statements and attributes are checked only for declared variable names, not for an
			// entity name.
			analyzeEntity(entity);
		}
	}

	/** Analyzes the method body and its name for uses of built-ins. */
	private void analyzeMethod(ShallowEntity method) throws CheckException {
		analyzeName(method);
		analyzeEntity(method);
	}

	/**
	 * Analyzes the name of an entity for uses of built-ins.
	 */
	private void analyzeName(ShallowEntity entity) throws CheckException {
		String name = entity.getName();
		// Unnamed entities return a null name and are skipped.
		if ((name != null) && (LanguageFeatureParser.PYTHON.isBuiltInName(name))) {
			// Name findings are placed on the entity's first line, while variable findings in
			// analyzeEntity point at the offending token.
			createFindingOnFirstLine(getMessage(name), entity);
		}
	}

	/**
	 * Analyzes the local variables within the entities for uses of built-ins.
	 */
	private void analyzeEntity(ShallowEntity entity) throws CheckException {
		for (IToken parameter : LanguageFeatureParser.PYTHON.getDeclaredVariableNames(entity)) {
			String name = parameter.getText();
			if (LanguageFeatureParser.PYTHON.isBuiltInName(name)) {
				createFinding(getMessage(name), parameter);
			}
		}
	}

	/** Returns the message for a findings. */
	private static String getMessage(String name) {
		// For the name "list" this gives "Built-in name 'list' must not be used!".
		return String.format("Built-in name '%s' must not be used!", name);
	}
}
