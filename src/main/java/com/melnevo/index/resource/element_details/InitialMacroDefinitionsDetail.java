package com.melnevo.index.resource.element_details;

import eu.galriro.check.framework.preprocessor.c.MacroDefinition;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The macros defined before a C/C++ file is preprocessed (e.g. by the compiler's {@code -D} options). */
public class InitialMacroDefinitionsDetail implements Serializable {

	/** The version of the serialized form. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** The definitions, in order. */
	private final ArrayList<MacroDefinition> definitions;

	/** Constructor. */
	public InitialMacroDefinitionsDetail(List<MacroDefinition> definitions) {
		this.definitions = new ArrayList<>(definitions);
	}

	/** Returns the definitions of object-like macros, in order. */
	public List<MacroDefinition> getObjectMacroDefinitions() {
		return definitions.stream().filter(definition -> !definition.isFunctionMacro).toList();
	}

	/** Returns the definitions of function-like macros, in order. */
	public List<MacroDefinition> getFunctionMacroDefinitions() {
		return definitions.stream().filter(definition -> definition.isFunctionMacro).toList();
	}
}
