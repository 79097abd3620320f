package org.solmerio.lib.commons.collections;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A set that compares its elements by identity (<code>==</code>) instead of
 * {@link Object#equals(Object)}, so equal but distinct objects are separate elements.
 *
 * @param <E> the element type
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

	/** The elements, stored as keys of an identity map. */
	private final Map<E, Boolean> elements = new IdentityHashMap<>();

	/** {@inheritDoc} */
	@Override
	public boolean add(E element) {
		return elements.put(element, Boolean.TRUE) == null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean contains(Object element) {
		return elements.containsKey(element);
	}

	/** {@inheritDoc} */
	@Override
	public boolean remove(Object element) {
		return elements.remove(element) != null;
	}

	/** {@inheritDoc} */
	@Override
	public void clear() {
		elements.clear();
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<E> iterator() {
		return elements.keySet().iterator();
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return elements.size();
	}
}
