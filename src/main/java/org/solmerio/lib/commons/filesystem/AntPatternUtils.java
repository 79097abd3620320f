package org.solmerio.lib.commons.filesystem;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Converts ant patterns over '/'-separated paths into regular expressions that must match the whole path. In an
 * ant pattern, <code>*</code> stands for any characters within one path segment, <code>?</code> for one character
 * other than '/', and <code>**</code> for any number of whole segments: <code>**&#47;</code> also matches no
 * directory at all and a trailing <code>&#47;**</code> also matches the directory itself. All other characters
 * match literally.
 */
public final class AntPatternUtils {

	/** Not instantiable. */
	private AntPatternUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Converts the ant pattern to a regular expression, matching letter case only if requested. Every ant pattern
	 * gives a valid expression, so this throws nothing.
	 */
	public static Pattern convertPatternSafe(String antPattern, boolean caseSensitive) {
		StringBuilder regex = new StringBuilder();
		int index = 0;
		while (index < antPattern.length()) {
			if (antPattern.startsWith("**/", index)) {
				regex.append("(.*/)?");
				index += 3;
			} else if (antPattern.startsWith("/**", index) && index + 3 == antPattern.length()) {
				regex.append("(/.*)?");
				index += 3;
			} else if (antPattern.startsWith("**", index)) {
				regex.append(".*");
				index += 2;
			} else {
				char current = antPattern.charAt(index++);
				if (current == '*') {
					regex.append("[^/]*");
				} else if (current == '?') {
					regex.append("[^/]");
				} else {
					regex.append(Pattern.quote(String.valueOf(current)));
				}
			}
		}
		int flags = 0;
		if (!caseSensitive) {
			flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}
		return Pattern.compile(regex.toString(), flags);
	}
}
