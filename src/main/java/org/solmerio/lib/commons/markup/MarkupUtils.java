package org.solmerio.lib.commons.markup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Static helpers for Markdown, the markup of finding messages and check descriptions. */
public final class MarkupUtils {

	/**
	 * A code fence line: up to three spaces, at least three backticks or tildes (group 1), and the info string
	 * (group 2), which starts with the language.
	 */
	private static final Pattern CODE_FENCE_PATTERN = Pattern.compile("^ {0,3}(`{3,}|~{3,})(.*)$", Pattern.MULTILINE);

	/** Not instantiable. */
	private MarkupUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Marks the text as inline source code. */
	public static String formatAsSourceCode(String text) {
		return "`" + text + "`";
	}

	/**
	 * Returns whether every fenced code block in the Markdown text names a language after its opening fence. A
	 * block is closed by a fence of the same character that is at least as long and has no info string. A text
	 * without code blocks, or <code>null</code>, passes.
	 */
	public static boolean languageDefinedForAllCodeBlocks(String markdown) {
		if (markdown == null) {
			return true;
		}
		String openingFence = null;
		Matcher matcher = CODE_FENCE_PATTERN.matcher(markdown);
		while (matcher.find()) {
			String fence = matcher.group(1);
			String info = matcher.group(2).strip();
			if (openingFence == null) {
				if (info.isEmpty()) {
					return false;
				}
				openingFence = fence;
			} else if (info.isEmpty() && fence.charAt(0) == openingFence.charAt(0)
					&& fence.length() >= openingFence.length()) {
				openingFence = null;
			}
		}
		return true;
	}
}
