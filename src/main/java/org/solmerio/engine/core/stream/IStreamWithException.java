package org.solmerio.engine.core.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The elements of a stream, processed by operations that may throw the checked exception {@code E}. The operations
 * run at once, in the order of the elements.
 *
 * @param <T>
 *            the type of the elements
 * @param <E>
 *            the type of exception the operations may throw
 */
public interface IStreamWithException<T, E extends Exception> {

	/** Starts processing the stream's elements; {@link Wrapper#withException(Class)} names the exception. */
	static <T> Wrapper<T> wrap(Stream<T> stream) {
		return new Wrapper<>(stream.toList());
	}

	/** Keeps the elements that match the predicate. */
	IStreamWithException<T, E> filter(IPredicate<? super T, E> predicate) throws E;

	/** Performs the action on each element. */
	void forEach(IConsumer<? super T, E> action) throws E;

	/**
	 * The elements of a wrapped stream before the exception type is known.
	 *
	 * @param elements
	 *            the elements
	 */
	record Wrapper<T>(List<T> elements) {

		/** Returns the elements for operations that may throw the given type of exception. */
		public <E extends Exception> IStreamWithException<T, E> withException(Class<E> exceptionType) {
			return new ElementList<>(elements);
		}
	}

	/**
	 * Runs the operations on a list of elements.
	 *
	 * @param elements
	 *            the elements
	 */
	record ElementList<T, E extends Exception>(List<T> elements) implements IStreamWithException<T, E> {

		/** {@inheritDoc} */
		@Override
		public IStreamWithException<T, E> filter(IPredicate<? super T, E> predicate) throws E {
			List<T> kept = new ArrayList<>();
			for (T element : elements) {
				if (predicate.test(element)) {
					kept.add(element);
				}
			}
			return new ElementList<>(kept);
		}

		/** {@inheritDoc} */
		@Override
		public void forEach(IConsumer<? super T, E> action) throws E {
			for (T element : elements) {
				action.accept(element);
			}
		}
	}

	/** A predicate that may throw a checked exception. */
	@FunctionalInterface
	interface IPredicate<T, E extends Exception> {

		/** Returns whether the element matches. */
		boolean test(T element) throws E;
	}

	/** An action on an element that may throw a checked exception. */
	@FunctionalInterface
	interface IConsumer<T, E extends Exception> {

		/** Performs the action on the element. */
		void accept(T element) throws E;
	}
}
