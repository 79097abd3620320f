package com.melnevo.ide.commons.lang;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.google.common.base.MoreObjects.ToStringHelper;

/** Builds the string forms of the IDE's objects; the same as {@link com.melnevo.commons.lang.ToStringHelpers}. */
public final class ToStringHelpers {

	/** Not instantiable. */
	private ToStringHelpers() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns a helper filled with the object's instance fields by name. */
	public static ToStringHelper toReflectiveStringHelper(Object object) {
		return com.melnevo.commons.lang.ToStringHelpers.toReflectiveStringHelper(object);
	}
}
