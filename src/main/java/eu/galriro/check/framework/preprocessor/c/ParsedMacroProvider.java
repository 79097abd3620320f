package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * The macros known during preprocessing, parsed from their definitions. The preprocessor adds and removes macros as
 * it meets <code>#define</code> and <code>#undef</code>; an immutable macro keeps its definition.
 */
public class ParsedMacroProvider implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The macros by name. */
	private final Map<String, MacroDefinition> definitions = new HashMap<>();

	/** The names of the immutable macros. */
	private final Set<String> immutableNames = new HashSet<>();

	/** The names removed by <code>#undef</code> and not defined again. */
	private final Set<String> explicitlyUndefinedNames = new HashSet<>();

	/**
	 * Defines the macro of the given definition text (the text after <code>#define</code>), scanned in the given
	 * language. An immutable macro cannot be redefined or undefined later.
	 *
	 * @throws AssertionError
	 *             if the text is no macro definition
	 */
	public void define(String definition, TextRegionLocation location, ELanguage language, boolean immutable) {
		MacroDefinition macro = MacroDefinition.parse(definition, location, language);
		if (immutableNames.contains(macro.macroName)) {
			return;
		}
		definitions.put(macro.macroName, macro);
		explicitlyUndefinedNames.remove(macro.macroName);
		if (immutable) {
			immutableNames.add(macro.macroName);
		}
	}

	/** Removes the macro with the given name, unless it is immutable. */
	public void undefine(String macroName) {
		if (immutableNames.contains(macroName)) {
			return;
		}
		definitions.remove(macroName);
		explicitlyUndefinedNames.add(macroName);
	}

	/** Returns the macro with the given name, or null. */
	public MacroDefinition getDefinition(String macroName) {
		return definitions.get(macroName);
	}

	/** Returns whether the macro was removed by <code>#undef</code> and not defined again. */
	public boolean isExplicitlyUndefined(String macroName) {
		return explicitlyUndefinedNames.contains(macroName);
	}
}
