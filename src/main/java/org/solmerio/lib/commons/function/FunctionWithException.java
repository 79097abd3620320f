package org.solmerio.lib.commons.function;

/**
 * A function that may throw a checked exception.
 *
 * @param <T> the argument type
 * @param <R> the result type
 * @param <E> the exception type that may be thrown
 */
@FunctionalInterface
public interface FunctionWithException<T, R, E extends Exception> {

	/** Applies the function to the given argument. */
	R apply(T argument) throws E;

	/** Returns a function that returns its argument unchanged. */
	static <T, E extends Exception> FunctionWithException<T, T, E> identity() {
		return argument -> argument;
	}
}
