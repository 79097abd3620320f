package org.solmerio.lib.commons.assertion;

import java.util.Collection;
import java.util.function.Supplier;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Precondition and invariant checks. A failed check throws an {@link AssertionError}
 * carrying the given message.
 */
public final class CCSMAssert {

	/** Not instantiable. */
	private CCSMAssert() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Fails with the given message if the condition does not hold. */
	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}

	/** Fails with the supplied message if the condition does not hold. */
	public static void isTrue(boolean condition, Supplier<String> message) {
		if (!condition) {
			throw new AssertionError(message.get());
		}
	}

	/** Fails with the given message if the condition holds. */
	public static void isFalse(boolean condition, String message) {
		isTrue(!condition, message);
	}

	/** Fails if the object is <code>null</code>. */
	public static void isNotNull(Object object) {
		isNotNull(object, "Object must not be null");
	}

	/** Fails with the given message if the object is <code>null</code>. */
	public static void isNotNull(Object object, String message) {
		isTrue(object != null, message);
	}

	/** Fails with the supplied message if the object is <code>null</code>. */
	public static void isNotNull(Object object, Supplier<String> message) {
		isTrue(object != null, message);
	}

	/** Fails with the given message if the string is <code>null</code> or empty. */
	public static void isNotEmpty(String string, String message) {
		isTrue(string != null && !string.isEmpty(), message);
	}

	/** Fails with the given message if the collection is <code>null</code> or empty. */
	public static void isNotEmpty(Collection<?> collection, String message) {
		isTrue(collection != null && !collection.isEmpty(), message);
	}

	/**
	 * Always fails with the given message. The return type lets callers use it where a value
	 * is expected, e.g. in a conditional expression.
	 */
	public static <T> T fail(String message) {
		throw new AssertionError(message);
	}

	/** Always fails with the given message and cause. */
	public static <T> T fail(String message, Throwable cause) {
		throw new AssertionError(message, cause);
	}
}
