package org.solmerio.lib.commons.string;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Static helpers for strings. */
public final class StringUtils {

	/** The line separator of the platform. */
	public static final String LINE_SEPARATOR = System.lineSeparator();

	/**
	 * Escape mapping for {@link #escapeChars(String, Map)} and {@link #unescapeChars(String, Map)} that turns a
	 * line break into the two characters <code>\n</code>.
	 */
	public static final Map<String, String> ESCAPE_NEWLINE = Collections.singletonMap("\n", "\\n");

	/** Matches any line break: <code>\r\n</code>, <code>\r</code> or <code>\n</code>. */
	private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\r\n|\r|\n");

	/** The escape character used by {@link #splitWithEscapeCharacter(String, char)}. */
	private static final char ESCAPE_CHARACTER = '\\';

	/** Not instantiable. */
	private StringUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the string is <code>null</code> or empty. */
	public static boolean isEmpty(String string) {
		return string == null || string.isEmpty();
	}

	/** Returns the empty string for <code>null</code>, otherwise the string itself. */
	public static String emptyIfNull(String string) {
		if (string == null) {
			return "";
		}
		return string;
	}

	/** Joins the string forms of the elements with the separator between them. */
	public static String concat(Iterable<?> elements, String separator) {
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (Object element : elements) {
			if (!first) {
				builder.append(separator);
			}
			first = false;
			builder.append(element);
		}
		return builder.toString();
	}

	/** Joins the string forms of the array elements with the separator between them. */
	public static String concat(Object[] elements, String separator) {
		return concat(Arrays.asList(elements), separator);
	}

	/** Counts how often the character occurs in the string. */
	public static int countCharacter(String string, char character) {
		return (int) string.chars().filter(current -> current == character).count();
	}

	/** Returns whether the string starts with at least one of the prefixes. */
	public static boolean startsWithOneOf(String string, String... prefixes) {
		return Arrays.stream(prefixes).anyMatch(string::startsWith);
	}

	/** Returns whether the string ends with at least one of the suffixes. */
	public static boolean endsWithOneOf(String string, String... suffixes) {
		return Arrays.stream(suffixes).anyMatch(string::endsWith);
	}

	/** Appends the suffix unless the string already ends with it. */
	public static String ensureEndsWith(String string, String suffix) {
		if (string.endsWith(suffix)) {
			return string;
		}
		return string + suffix;
	}

	/** Removes the prefix if the string starts with it, otherwise returns the string unchanged. */
	public static String stripPrefix(String string, String prefix) {
		if (string.startsWith(prefix)) {
			return string.substring(prefix.length());
		}
		return string;
	}

	/** Removes the suffix if the string ends with it, otherwise returns the string unchanged. */
	public static String stripSuffix(String string, String suffix) {
		if (string.endsWith(suffix)) {
			return string.substring(0, string.length() - suffix.length());
		}
		return string;
	}

	/**
	 * Returns the part before the first occurrence of the separator, or the whole string if the separator does not
	 * occur.
	 */
	public static String getFirstPart(String string, char separator) {
		int index = string.indexOf(separator);
		if (index < 0) {
			return string;
		}
		return string.substring(0, index);
	}

	/**
	 * Returns the part after the last occurrence of the separator, or the whole string if the separator does not
	 * occur.
	 */
	public static String getLastPart(String string, char separator) {
		return string.substring(string.lastIndexOf(separator) + 1);
	}

	/** Returns the start index of the first match of the pattern in the string, or -1 if there is none. */
	public static int indexOfMatch(String string, Pattern pattern) {
		Matcher matcher = pattern.matcher(string);
		if (matcher.find()) {
			return matcher.start();
		}
		return -1;
	}

	/** Replaces every line break (<code>\r\n</code>, <code>\r</code>, <code>\n</code>) by the replacement. */
	public static String replaceLineBreaks(String string, String replacement) {
		return LINE_BREAK_PATTERN.matcher(string).replaceAll(Matcher.quoteReplacement(replacement));
	}

	/** Turns every line break into <code>\n</code>. */
	public static String normalizeLineBreaks(String string) {
		return replaceLineBreaks(string, "\n");
	}

	/** Turns every line break into the {@link #LINE_SEPARATOR} of the platform. */
	public static String normalizeLineSeparatorsPlatformSpecific(String string) {
		return replaceLineBreaks(string, LINE_SEPARATOR);
	}

	/**
	 * Splits the string into its lines at any kind of line break. Trailing empty lines are dropped, so a final line
	 * break does not add an empty line.
	 */
	public static String[] splitLines(String string) {
		return LINE_BREAK_PATTERN.split(string);
	}

	/** Like {@link #splitLines(String)}, but returns a modifiable list. */
	public static List<String> splitLinesAsList(String string) {
		return new ArrayList<>(Arrays.asList(splitLines(string)));
	}

	/** Removes a leading and a trailing double quote, each only if present. */
	public static String removeDoubleQuotes(String string) {
		return stripSuffix(stripPrefix(string, "\""), "\"");
	}

	/**
	 * Splits at the first occurrence of the separator into the parts before and after it. If the separator does not
	 * occur, the first part is the whole string and the second part is empty.
	 */
	public static Pair<String, String> splitAtFirst(String string, String separator) {
		int index = string.indexOf(separator);
		if (index < 0) {
			return Pair.createPair(string, "");
		}
		return Pair.createPair(string.substring(0, index), string.substring(index + separator.length()));
	}

	/**
	 * Splits at the last occurrence of the separator into the parts before and after it. If the separator does not
	 * occur, the first part is the whole string and the second part is empty.
	 */
	public static Pair<String, String> splitAtLast(String string, char separator) {
		int index = string.lastIndexOf(separator);
		if (index < 0) {
			return Pair.createPair(string, "");
		}
		return Pair.createPair(string.substring(0, index), string.substring(index + 1));
	}

	/**
	 * Splits at each occurrence of the separator, trims the parts and leaves out those that are empty. E.g. " a, ,b"
	 * gives "a" and "b"; the empty string gives an empty list.
	 */
	public static List<String> splitToList(String string, String separator) {
		List<String> result = new ArrayList<>();
		for (String part : string.split(Pattern.quote(separator))) {
			String trimmed = part.trim();
			if (!trimmed.isEmpty()) {
				result.add(trimmed);
			}
		}
		return result;
	}

	/**
	 * Splits at each separator that is not escaped by a backslash. In the parts, an escaped separator stands for the
	 * separator and an escaped backslash for a backslash; a backslash before any other character is kept. Parts are
	 * not trimmed and empty parts are kept, but the empty string gives an empty list. E.g. <code>a\,b,c\\</code>
	 * split at ',' gives <code>a,b</code> and <code>c\</code>.
	 */
	public static List<String> splitWithEscapeCharacter(String string, char separator) {
		List<String> result = new ArrayList<>();
		if (string.isEmpty()) {
			return result;
		}
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < string.length(); i++) {
			char current = string.charAt(i);
			if (current == ESCAPE_CHARACTER && i + 1 < string.length()
					&& (string.charAt(i + 1) == separator || string.charAt(i + 1) == ESCAPE_CHARACTER)) {
				part.append(string.charAt(++i));
			} else if (current == separator) {
				result.add(part.toString());
				part.setLength(0);
			} else {
				part.append(current);
			}
		}
		result.add(part.toString());
		return result;
	}

	/**
	 * Replaces each occurrence of a key of the map by its value (the escaped form), in one pass from left to right,
	 * so inserted escapes are not escaped again. E.g. with <code>\ -&gt; \\</code> and <code>" -&gt; \"</code>,
	 * <code>"a\"</code> becomes <code>\"a\\\"</code>.
	 */
	public static String escapeChars(String string, Map<String, String> escapes) {
		return replaceInOnePass(string, escapes, false);
	}

	/**
	 * Reverts {@link #escapeChars(String, Map)} for the same map: replaces each occurrence of a value of the map by
	 * its key, in one pass from left to right.
	 */
	public static String unescapeChars(String string, Map<String, String> escapes) {
		return replaceInOnePass(string, escapes, true);
	}

	/**
	 * Scans the string from left to right and, at each position, replaces the longest matching key of the map (or
	 * value, if reversed) by its value (or key).
	 */
	private static String replaceInOnePass(String string, Map<String, String> replacements, boolean reversed) {
		StringBuilder result = new StringBuilder();
		int index = 0;
		while (index < string.length()) {
			String matched = null;
			String replacement = null;
			for (Map.Entry<String, String> entry : replacements.entrySet()) {
				String search = reversed ? entry.getValue() : entry.getKey();
				if (string.startsWith(search, index) && (matched == null || search.length() > matched.length())) {
					matched = search;
					replacement = reversed ? entry.getKey() : entry.getValue();
				}
			}
			if (matched == null || matched.isEmpty()) {
				result.append(string.charAt(index++));
			} else {
				result.append(replacement);
				index += matched.length();
			}
		}
		return result.toString();
	}

	/** Encodes the string as UTF-8. */
	public static byte[] stringToBytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/** Decodes UTF-8 bytes. */
	public static String bytesToString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Decodes <code>length</code> UTF-8 bytes starting at <code>offset</code>. */
	public static String bytesToString(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, StandardCharsets.UTF_8);
	}
}
