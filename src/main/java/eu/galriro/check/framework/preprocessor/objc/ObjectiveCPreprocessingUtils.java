package eu.galriro.check.framework.preprocessor.objc;

import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers of the C preprocessor for Objective-C. */
public final class ObjectiveCPreprocessingUtils {

	/** Hidden constructor. */
	private ObjectiveCPreprocessingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Joins, in the tokens of the given replacements, each <code>@</code> with the token after it where both form one
	 * Objective-C token, e.g. <code>@</code> and a stringified <code>"x"</code> to the string <code>@"x"</code>, or
	 * <code>@</code> and <code>interface</code> to the keyword <code>@interface</code>. Returns the replacements.
	 */
	public static List<PreprocessorTokenReplacement> generateNewAtTokensInReplacements(List<IToken> fileTokens,
			List<PreprocessorTokenReplacement> replacements) {
		for (PreprocessorTokenReplacement replacement : replacements) {
			List<IToken> tokens = replacement.replacementTokens;
			for (int i = tokens.size() - 2; i >= 0; i--) {
				IToken at = tokens.get(i);
				if (!"@".equals(at.getText())) {
					continue;
				}
				IToken next = tokens.get(i + 1);
				List<IToken> joined = ScannerUtils.getTokens("@" + next.getText(), ELanguage.OBJECTIVE_C);
				if (joined.size() == 1) {
					tokens.set(i, at.newToken(joined.get(0).getType(), at.getOffset(), at.getLineNumber(),
							joined.get(0).getText(), at.getOriginId()));
					tokens.remove(i + 1);
				}
			}
		}
		return replacements;
	}
}
