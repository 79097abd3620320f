package com.melnevo.ide.commons.model;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for {@link ResourceReference}s. */
public final class ResourceReferenceUtils {

	/** Not instantiable. */
	private ResourceReferenceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the path of the resource relative to the root, with '/' as separator ("" for the root itself). */
	public static String computeRelativeUniformPath(ResourceReference root, ResourceReference resource) {
		return root.toPath().normalize().relativize(resource.toPath().normalize()).toString().replace('\\', '/');
	}
}
