package org.solmerio.lib.commons.uniformpath;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Converts uniform paths given as plain strings, as older APIs pass them, into {@link UniformPath}s. */
public final class UniformPathCompatibilityUtil {

	/** Not instantiable. */
	private UniformPathCompatibilityUtil() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Converts the string form of a uniform path. Unlike {@link UniformPath#parse(String)}, this accepts leading,
	 * trailing and doubled '/', which string paths built by hand often contain, e.g. "/src//Main.java".
	 */
	public static UniformPath convert(String uniformPath) {
		return UniformPath.parse(Arrays.stream(uniformPath.split("/")).filter(segment -> !segment.isEmpty())
				.collect(Collectors.joining("/")));
	}
}
