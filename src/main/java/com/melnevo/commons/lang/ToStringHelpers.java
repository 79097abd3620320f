package com.melnevo.commons.lang;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;

/** Builds the string forms of objects. */
public final class ToStringHelpers {

	/** Not instantiable. */
	private ToStringHelpers() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns a helper filled with the object's instance fields (of its class and superclasses) by name. */
	public static ToStringHelper toReflectiveStringHelper(Object object) {
		ToStringHelper helper = MoreObjects.toStringHelper(object);
		for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
					try {
						field.setAccessible(true);
						helper.add(field.getName(), field.get(object));
					} catch (IllegalAccessException e) {
						helper.add(field.getName(), "?");
					}
				}
			}
		}
		return helper;
	}
}
