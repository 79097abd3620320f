package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.FilePreprocessorContext;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.IncludedFilesContext;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Supplies the macros that compilers predefine, for names that the preprocessed files neither define nor undefine:
 * <code>__STDC__</code>, and <code>__FILE__</code> and <code>__LINE__</code>, whose values
 * {@link NonStandardSemanticsMacroInvocationProcessor} computes where they are expanded.
 */
public final class CompilerDefinedMacroSupplier {

	/** The uniform path given as the location of the predefined macros. */
	private static final String COMPILER_PATH = "<compiler>";

	/** The predefined macros by name. */
	private static final Map<String, MacroDefinition> MACROS = Map.of(
			"__STDC__", define("__STDC__ 1"),
			NonStandardSemanticsMacroInvocationProcessor.FILE_MACRO, define("__FILE__ \"\""),
			NonStandardSemanticsMacroInvocationProcessor.LINE_MACRO, define("__LINE__ 0"));

	/** Hidden constructor. */
	private CompilerDefinedMacroSupplier() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Parses a predefined macro. */
	private static MacroDefinition define(String definition) {
		return MacroDefinition.parse(definition, new TextRegionLocation(COMPILER_PATH, 0, 0, 1, 1), ELanguage.CPP);
	}

	/** Returns the predefined macro with the given name, if there is one. */
	static Optional<MacroDefinition> getMacroForName(String macroName, IncludedFilesContext includedFiles,
			FilePreprocessorContext context) {
		return Optional.ofNullable(MACROS.get(macroName));
	}
}
