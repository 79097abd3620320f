package com.melnevo.commons.utils;

import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Reads the lines of parameter files, each of the form <code>name = value</code>. */
public final class ParameterFileUtils {

	/** The separator between a parameter's name and its value. */
	private static final char SEPARATOR = '=';

	/** Not instantiable. */
	private ParameterFileUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the name and the (trimmed) value of the parameter in the line, whose name must be one of the given
	 * names (names may hold spaces and colons; the longest that fits wins), or <code>null</code> if no name fits.
	 */
	public static Pair<String, String> findParameterNameAndValue(String line, Set<String> parameterNames) {
		String trimmedLine = line.trim();
		Pair<String, String> result = null;
		for (String name : parameterNames) {
			if (!trimmedLine.startsWith(name) || (result != null && result.getFirst().length() >= name.length())) {
				continue;
			}
			String rest = trimmedLine.substring(name.length()).trim();
			if (!rest.isEmpty() && rest.charAt(0) == SEPARATOR) {
				result = Pair.createPair(name, rest.substring(1).trim());
			}
		}
		return result;
	}
}
