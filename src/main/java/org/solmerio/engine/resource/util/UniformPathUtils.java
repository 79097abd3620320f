package org.solmerio.engine.resource.util;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utilities for uniform paths (paths with forward slashes that identify the files of a project). */
public final class UniformPathUtils {

	/** Returns the last segment of the path, e.g. <code>Foo.java</code> for <code>src/com/Foo.java</code>. */
	public static String getElementName(String uniformPath) {
		return uniformPath.substring(uniformPath.lastIndexOf('/') + 1);
	}

	/** Prevents instantiation. */
	private UniformPathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
