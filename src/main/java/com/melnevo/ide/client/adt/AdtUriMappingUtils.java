package com.melnevo.ide.client.adt;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdtUriMappingUtils {

	/**
	 * Every string matches because both groups may be empty. The greedy ".*" makes the namespace
	 * run to the last '!', e.g. "!NSP!FG" splits into "!NSP!" and "FG".
	 */
	private static final Pattern FUNCTION_GROUP_NAME_PATTERN = Pattern
			.compile("(?<customNamespace>!.*!)?(?<name>.*)");
	/**
	 * Every string matches because the namespace part is optional. A greedy ".*" takes the
	 * namespace up to the last '/', so "/A/B/C" gives namespace "A/B" and name "C".
	 */
	private static final Pattern FUNCTION_GROUP_NAME_PATTERN_IN_ADT = Pattern
			.compile("(/(?<customNamespace>.*)/)?(?<name>.*)");

	/**
	 * '!' must be escaped before '/' is turned into '!', or namespace separators could not be told
	 * apart from literal '!'. Upper-casing runs last, so the escapes end up as "#EXCL#" and
	 * similar; "%2FNSP%2FZ_A" becomes "!NSP!Z_A".
	 */
	public static String convertFileNameToAbapName(String urlFragment) {
		try {
			// Decodes the URL fragment and escapes characters not usable in ABAP file
			// names
			return URLDecoder.decode(urlFragment, StandardCharsets.UTF_8.name()).replace("!", "#excl#").replace("/",
					"!").replace("\\", "#rsol#").replace("<", "#lt#").replace(">", "#gt#").replace(":", "#colon#")
					.replace("|", "#verbar#").replace("?", "#quest#").replace("*", "#ast#").replace("\"", "#quot#")
					.replace(" ", "#space#").toUpperCase();
		} catch (UnsupportedEncodingException e) {
			// Cannot happen given we use UTF-8 above
			return null;
		}
	}

	/**
	 * Applies a function group prefix to the given function group name with a
	 * namespace.
	 * <p>
	 * E.g. given the prefix <tt>s</tt> we map <tt>!NSP!FUNCTION_GROUP</tt> to
	 * <tt>!NSP!SFUNCTION_GROUP</tt>.
	 */
	public static String getFunctionGroupNameWithPrefix(String functionGroupName, String prefix) {
		Matcher fugrMatcher = FUNCTION_GROUP_NAME_PATTERN.matcher(functionGroupName);
		Preconditions.checkArgument(fugrMatcher.matches(), "Invalid function group name");
		return Strings.nullToEmpty(fugrMatcher.group("customNamespace")) + prefix + fugrMatcher.group("name");
	}

	/**
	 * Applies a function group prefix to the given function group name with a
	 * namespace.
	 * <p>
	 * E.g. given the prefix <tt>s</tt> we map <tt>/NSP/FUNCTION_GROUP</tt> to
	 * <tt>%252fNSP%252fSFUNCTION_GROUP</tt>.
	 */
	public static String getFunctionGroupNameWithPrefixInAdt(String fugrName, String prefix) {
		Matcher fugrMatcher = FUNCTION_GROUP_NAME_PATTERN_IN_ADT.matcher(fugrName);
		Preconditions.checkArgument(fugrMatcher.matches(), "Invalid function group name");
		String customNamespace = fugrMatcher.group("customNamespace");
		if (customNamespace != null) {
			return "%252f" + customNamespace + "%252f" + prefix + fugrMatcher.group("name");
		} else {
			return prefix + fugrMatcher.group("name");
		}
	}

}
