package org.solmerio.lib.commons.function;

/**
 * An action on one argument that may throw a checked exception.
 *
 * @param <T> the type of the argument
 * @param <E> the exception type that may be thrown
 */
@FunctionalInterface
public interface ConsumerWithException<T, E extends Exception> {

	/** Performs the action on the argument. */
	void accept(T argument) throws E;
}
