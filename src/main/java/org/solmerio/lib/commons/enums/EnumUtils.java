package org.solmerio.lib.commons.enums;

import java.util.Collection;
import java.util.EnumSet;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Static helpers for looking up enum constants by name. */
public final class EnumUtils {

	/** Not instantiable. */
	private EnumUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the constant of the enum type whose name equals the given name, or <code>null</code>
	 * if there is none. Unlike {@link Enum#valueOf(Class, String)}, an unknown name does not throw.
	 */
	public static <E extends Enum<E>> E valueOf(Class<E> enumType, String name) {
		for (E constant : enumType.getEnumConstants()) {
			if (constant.name().equals(name)) {
				return constant;
			}
		}
		return null;
	}

	/**
	 * Returns the constant of the enum type whose name equals the given name ignoring case, or
	 * <code>null</code> if there is none.
	 */
	public static <E extends Enum<E>> E valueOfIgnoreCase(Class<E> enumType, String name) {
		for (E constant : enumType.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(name)) {
				return constant;
			}
		}
		return null;
	}

	/**
	 * Returns the set of constants named by the given names (matched exactly, as in
	 * {@link #valueOf(Class, String)}). Names that match no constant are skipped, so the result is
	 * empty if none matches.
	 */
	public static <E extends Enum<E>> EnumSet<E> valuesOf(Class<E> enumType, Collection<String> names) {
		EnumSet<E> result = EnumSet.noneOf(enumType);
		for (String name : names) {
			E constant = valueOf(enumType, name);
			if (constant != null) {
				result.add(constant);
			}
		}
		return result;
	}
}
