package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.FilePreprocessorContext;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Expands the predefined macros whose value depends on where they are expanded: <code>__FILE__</code> becomes the
 * uniform path of the preprocessed file as a string literal, <code>__LINE__</code> the current line number.
 */
public final class NonStandardSemanticsMacroInvocationProcessor {

	/** The name of the file macro. */
	static final String FILE_MACRO = "__FILE__";

	/** The name of the line macro. */
	static final String LINE_MACRO = "__LINE__";

	/** Hidden constructor. */
	private NonStandardSemanticsMacroInvocationProcessor() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the macro's value depends on where it is expanded. */
	static boolean isNonStandardSemanticsMacro(MacroDefinition macro, FilePreprocessorContext context) {
		return FILE_MACRO.equals(macro.macroName) || LINE_MACRO.equals(macro.macroName);
	}

	/** Returns the expansion of the macro at the context's position, based on the given expansion. */
	static List<IToken> evaluateNonStandardSemanticsMacro(List<IToken> macroExpansion,
			PairList<String, List<IToken>> expandedArguments, MacroDefinition macro, FilePreprocessorContext context) {
		if (macroExpansion.isEmpty()) {
			return macroExpansion;
		}
		IToken reference = macroExpansion.get(0);
		if (FILE_MACRO.equals(macro.macroName)) {
			return List.of(reference.newToken(ETokenType.STRING_LITERAL, reference.getOffset(),
					reference.getLineNumber(), "\"" + context.uniformPath + "\"", reference.getOriginId()));
		}
		return List.of(reference.newToken(ETokenType.INTEGER_LITERAL, reference.getOffset(), reference.getLineNumber(),
				String.valueOf(context.lineNumber), reference.getOriginId()));
	}
}
