package org.solmerio.lib.commons.function;

/**
 * An action without arguments and result that may throw a checked exception.
 *
 * @param <E> the exception type that may be thrown
 */
@FunctionalInterface
public interface RunnableWithException<E extends Exception> {

	/** Performs the action. */
	void run() throws E;
}
