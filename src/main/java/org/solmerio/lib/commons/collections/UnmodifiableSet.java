package org.solmerio.lib.commons.collections;

import java.util.Set;

/**
 * A read-only view of a set. Reading methods delegate to the wrapped set, changing methods throw
 * an {@link UnsupportedOperationException}. Equality and hash code follow the {@link Set}
 * contract.
 *
 * @param <E> the element type
 */
public class UnmodifiableSet<E> extends UnmodifiableCollection<E> implements Set<E> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The wrapped set. */
	private final Set<? extends E> set;

	/** Constructor. */
	public UnmodifiableSet(Set<? extends E> set) {
		super(set);
		this.set = set;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other == this || set.equals(other);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return set.hashCode();
	}
}
