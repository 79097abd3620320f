package eu.galriro.check.cpp.misra.comments;

import eu.galriro.check.base.CommentCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.EMisraC2012Rule;
import eu.galriro.check.framework.core.ruleset.RulesetMisraC2012;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * This check points to nested comments.
 */
@Check(name = "Comments should not contain nested comments", description = "Comments should not contain `//` or `/*` sequences, indicating nested comments.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = { ELanguage.JAVA, ELanguage.CPP, ELanguage.JAVASCRIPT,
		ELanguage.CS }, parameters = {})
@RulesetMisraC2012(EMisraC2012Rule.MISRA_3_1)
public class NestedCommentCheck extends CommentCheckBase {

	/** Sequence used to mark the start of an multi line comment. */
	private static final String SLASH_ASTERISK = "/*";

	/** Sequence used to mark the start of an single line comment. */
	private static final String SLASH_SLASH = "//";

	/** Matches url prefixes */
	private static final Pattern URL_PREFIX = Pattern.compile("\\S+://");

	/** {@inheritDoc} */
	@Override
	protected void processComment(IToken token, int startLine, int endLine) throws CheckException {
		String tokenText = token.getText();
		if (tokenText.startsWith(SLASH_ASTERISK)) {
			createFindingsForNestedComment(removeUrls(StringUtils.stripPrefix(tokenText, SLASH_ASTERISK)), startLine,
					endLine, SLASH_ASTERISK, SLASH_SLASH);
		} else if (tokenText.startsWith(SLASH_SLASH)) {
			// Allow comment lines with only "/" characters
			if (tokenText.replace("/", "").trim().isEmpty()) {
				// Separator lines made only of slashes and whitespace, such as "//////", produce
				// no finding.
				return;
			}

			createFindingsForNestedComment(removeUrls(StringUtils.stripPrefix(tokenText, SLASH_SLASH)), startLine,
					endLine, SLASH_ASTERISK);
		}
	}

	/**
	 * Removes all URL prefixes, i.e. non-whitespace characters followed by '://'.
	 * This is used to hide the '//' of protocol://something from the nested comment
	 * detection.
	 */
	protected static String removeUrls(String commentText) {
		return URL_PREFIX.matcher(commentText).replaceAll("");
	}

	private void createFindingsForNestedComment(String commentText, int startLine, int endLine, String... forbiddenSequences)
			throws CheckException {
		// At most one finding per forbidden sequence, however often that sequence occurs.
		for (String forbiddenSequence : forbiddenSequences) {
			if (commentText.contains(forbiddenSequence)) {
				createFinding("Comment should not contain `" + forbiddenSequence + "`", startLine, endLine);
			}
		}
	}

}
