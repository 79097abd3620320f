package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utilities for token streams that went through the C preprocessor. */
public final class PreprocessedTokenStreamUtils {

	/** Not instantiable. */
	private PreprocessedTokenStreamUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the token was created by expanding a macro. */
	public static boolean isTokenMacroExpanded(IToken token) {
		return TokenUtils.isMacroGenerated(token);
	}

	/** Returns whether any of the tokens was created by expanding a macro. */
	public static boolean containsMacroExpandedContent(List<IToken> tokens) {
		return tokens.stream().anyMatch(PreprocessedTokenStreamUtils::isTokenMacroExpanded);
	}
}
