package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.function.UnaryOperator;

/**
 * A read-only view of a list. Reading methods delegate to the wrapped list, changing methods
 * (including those of iterators and sub lists) throw an {@link UnsupportedOperationException}.
 * Equality and hash code follow the {@link List} contract.
 *
 * @param <E> the element type
 */
public class UnmodifiableList<E> extends UnmodifiableCollection<E> implements List<E> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The read-only view of the wrapped list. */
	private final List<E> list;

	/** Constructor. */
	public UnmodifiableList(List<? extends E> list) {
		super(list);
		this.list = Collections.unmodifiableList(list);
	}

	/** {@inheritDoc} */
	@Override
	public E get(int index) {
		return list.get(index);
	}

	/** {@inheritDoc} */
	@Override
	public int indexOf(Object element) {
		return list.indexOf(element);
	}

	/** {@inheritDoc} */
	@Override
	public int lastIndexOf(Object element) {
		return list.lastIndexOf(element);
	}

	/** Returns a list iterator that does not support changes. */
	@Override
	public ListIterator<E> listIterator() {
		return list.listIterator();
	}

	/** Returns a list iterator, starting at the given index, that does not support changes. */
	@Override
	public ListIterator<E> listIterator(int index) {
		return list.listIterator(index);
	}

	/** Returns a read-only view of the given range. */
	@Override
	public UnmodifiableList<E> subList(int fromIndex, int toIndex) {
		return new UnmodifiableList<>(list.subList(fromIndex, toIndex));
	}

	/** Always throws, as the list must not be changed. */
	@Override
	public E set(int index, E element) {
		throw new UnsupportedOperationException();
	}

	/** Always throws, as the list must not be changed. */
	@Override
	public void add(int index, E element) {
		throw new UnsupportedOperationException();
	}

	/** Always throws, as the list must not be changed. */
	@Override
	public E remove(int index) {
		throw new UnsupportedOperationException();
	}

	/** Always throws, as the list must not be changed. */
	@Override
	public boolean addAll(int index, Collection<? extends E> elements) {
		throw new UnsupportedOperationException();
	}

	/** Always throws, as the list must not be changed. */
	@Override
	public void replaceAll(UnaryOperator<E> operator) {
		throw new UnsupportedOperationException();
	}

	/** Always throws, as the list must not be changed. */
	@Override
	public void sort(Comparator<? super E> comparator) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other == this || list.equals(other);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return list.hashCode();
	}
}
