package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers of the C preprocessor. */
public final class CPreprocessingUtils {

	/** The languages that the C preprocessor preprocesses. */
	public static final Set<ELanguage> C_PREPROCESSOR_LANGUAGES = Collections.unmodifiableSet(EnumSet.of(ELanguage.C,
			ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP));

	/** The origin id of the tokens scanned from macro content. */
	private static final String MACRO_ORIGIN_ID = "##macro##";

	/** Hidden constructor. */
	private CPreprocessingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the tokens of the given replacements applied to the given tokens: each replacement's tokens take the
	 * place of the original tokens it replaces; original tokens that no replacement covers stay.
	 */
	public static List<IToken> applyReplacements(List<PreprocessorTokenReplacement> replacements,
			List<IToken> tokens) {
		List<PreprocessorTokenReplacement> sorted = new ArrayList<>(replacements);
		sorted.sort(Comparator.comparingInt(replacement -> replacement.originalTokensStartIndex));
		List<IToken> result = new ArrayList<>();
		int next = 0;
		for (PreprocessorTokenReplacement replacement : sorted) {
			int start = Math.max(replacement.originalTokensStartIndex, next);
			result.addAll(tokens.subList(next, Math.min(start, tokens.size())));
			result.addAll(replacement.replacementTokens);
			next = Math.max(start, Math.min(replacement.originalTokensEndIndex, tokens.size()));
		}
		if (next < tokens.size()) {
			result.addAll(tokens.subList(next, tokens.size()));
		}
		return result;
	}

	/** Returns the location of the token's text in its origin. */
	public static TextRegionLocation locationFromToken(IToken token) {
		return new TextRegionLocation(token.getOriginId(), token.getOffset(), token.getEndOffset(),
				token.getLineNumber(), token.getEndLineNumber());
	}

	/** Removes the line continuations (a backslash at the end of a line) from the text, joining the lines. */
	public static String replaceLineContinuationChars(String text) {
		return text.replaceAll("\\\\\r?\n", "");
	}

	/**
	 * Scans the content of a macro or directive in the given language. A <code>#</code> followed by a name (a
	 * stringification) becomes one token, e.g. <code>#x</code> or <code># x</code>.
	 */
	public static List<IToken> scanMacroContent(String content, ELanguage language) {
		List<IToken> tokens = ScannerUtils.getTokens(content, language, MACRO_ORIGIN_ID);
		for (int i = tokens.size() - 2; i >= 0; i--) {
			IToken hash = tokens.get(i);
			IToken name = tokens.get(i + 1);
			if (hash.getType() == ETokenType.ILLEGAL_CHARACTER && "#".equals(hash.getText())
					&& MacroDefinition.textCouldBeMacroName(name.getText())) {
				tokens.set(i, hash.newToken(hash.getType(), hash.getOffset(), hash.getLineNumber(),
						content.substring(hash.getOffset(), name.getEndOffset() + 1), hash.getOriginId()));
				tokens.remove(i + 1);
			}
		}
		return tokens;
	}

	/** Returns a new list of the tokens of both lists. */
	public static List<IToken> concat(List<IToken> first, List<IToken> second) {
		List<IToken> result = new ArrayList<>(first);
		result.addAll(second);
		return result;
	}

	/** Returns whether the token is a comment. */
	public static boolean isCommentToken(IToken token) {
		return token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT;
	}
}
