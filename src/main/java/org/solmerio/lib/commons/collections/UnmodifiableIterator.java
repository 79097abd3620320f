package org.solmerio.lib.commons.collections;

import java.util.Iterator;

/**
 * An iterator over another iterator that does not support {@link #remove()}, so the iterated
 * collection cannot be changed through it.
 *
 * @param <E> the element type
 */
public class UnmodifiableIterator<E> implements Iterator<E> {

	/** The wrapped iterator. */
	private final Iterator<? extends E> iterator;

	/** Constructor. */
	public UnmodifiableIterator(Iterator<? extends E> iterator) {
		this.iterator = iterator;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	/** {@inheritDoc} */
	@Override
	public E next() {
		return iterator.next();
	}

	/** Always throws, as the iterated collection must not be changed. */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
