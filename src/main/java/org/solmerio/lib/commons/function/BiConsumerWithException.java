package org.solmerio.lib.commons.function;

/**
 * An operation on two arguments that may throw a checked exception.
 *
 * @param <S> the type of the first argument
 * @param <T> the type of the second argument
 * @param <E> the exception type that may be thrown
 */
@FunctionalInterface
public interface BiConsumerWithException<S, T, E extends Exception> {

	/** Performs the operation on the given arguments. */
	void accept(S first, T second) throws E;
}
