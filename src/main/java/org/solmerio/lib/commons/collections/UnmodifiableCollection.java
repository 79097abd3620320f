package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

/**
 * A read-only view of a collection. All reading methods delegate to the wrapped collection, all
 * changing methods throw an {@link UnsupportedOperationException}. Changes made to the wrapped
 * collection by its owner are visible through the view.
 *
 * @param <E> the element type
 */
public class UnmodifiableCollection<E> implements Collection<E>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The read-only view of the wrapped collection. */
	private final Collection<E> collection;

	/** Constructor. */
	public UnmodifiableCollection(Collection<? extends E> collection) {
		this.collection = Collections.unmodifiableCollection(collection);
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return collection.size();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		return collection.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public boolean contains(Object element) {
		return collection.contains(element);
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsAll(Collection<?> elements) {
		return collection.containsAll(elements);
	}

	/** Returns an iterator that does not support removal. */
	@Override
	public UnmodifiableIterator<E> iterator() {
		return new UnmodifiableIterator<>(collection.iterator());
	}

	/** {@inheritDoc} */
	@Override
	public Object[] toArray() {
		return collection.toArray();
	}

	/** {@inheritDoc} */
	@Override
	public <T> T[] toArray(T[] array) {
		return collection.toArray(array);
	}

	/** Always throws, as the collection must not be changed. */
	@Override
	public boolean add(E element) {
		throw new UnsupportedOperationException();
	}

	/** Always throws, as the collection must not be changed. */
	@Override
	public boolean remove(Object element) {
		throw new UnsupportedOperationException();
	}

	/** Always throws, as the collection must not be changed. */
	@Override
	public boolean addAll(Collection<? extends E> elements) {
		throw new UnsupportedOperationException();
	}

	/** Always throws, as the collection must not be changed. */
	@Override
	public boolean removeAll(Collection<?> elements) {
		throw new UnsupportedOperationException();
	}

	/** Always throws, as the collection must not be changed. */
	@Override
	public boolean removeIf(Predicate<? super E> filter) {
		throw new UnsupportedOperationException();
	}

	/** Always throws, as the collection must not be changed. */
	@Override
	public boolean retainAll(Collection<?> elements) {
		throw new UnsupportedOperationException();
	}

	/** Always throws, as the collection must not be changed. */
	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	/** Returns the string representation of the wrapped collection. */
	@Override
	public String toString() {
		return collection.toString();
	}
}
