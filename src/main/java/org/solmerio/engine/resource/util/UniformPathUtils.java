package org.solmerio.engine.resource.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utilities for uniform paths (paths with forward slashes that identify the files of a project). */
public final class UniformPathUtils {

	/** The separator of the segments. */
	public static final String SEPARATOR = "/";

	/** Returns the last segment of the path, e.g. <code>Foo.java</code> for <code>src/com/Foo.java</code>. */
	public static String getElementName(String uniformPath) {
		return uniformPath.substring(uniformPath.lastIndexOf(SEPARATOR) + 1);
	}

	/** Returns the path of the parent folder (empty for a path of one segment). */
	public static String getParentPath(String uniformPath) {
		int lastSeparator = uniformPath.lastIndexOf(SEPARATOR);
		return lastSeparator < 0 ? "" : uniformPath.substring(0, lastSeparator);
	}

	/**
	 * Returns the path with slashes as separators, without empty and {@code .} segments, and with each {@code ..}
	 * removed together with the segment before it (a leading {@code ..} stays).
	 */
	public static String cleanPath(String path) {
		List<String> segments = new ArrayList<>();
		for (String segment : path.replace('\\', '/').split(SEPARATOR)) {
			if (segment.equals("..") && !segments.isEmpty() && !segments.getLast().equals("..")) {
				segments.removeLast();
			} else if (!segment.isEmpty() && !segment.equals(".")) {
				segments.add(segment);
			}
		}
		return String.join(SEPARATOR, segments);
	}

	/** Prevents instantiation. */
	private UniformPathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
