package org.solmerio.lib.commons.collections;

import java.util.Objects;

/**
 * A pair of two values that cannot be changed after creation. Two pairs are equal if both their
 * first and their second values are equal.
 *
 * @param <S> the type of the first value
 * @param <T> the type of the second value
 */
public class ImmutablePair<S, T> {

	/** The first value. */
	protected final S first;

	/** The second value. */
	protected final T second;

	/** Constructor. */
	public ImmutablePair(S first, T second) {
		this.first = first;
		this.second = second;
	}

	/** Returns the first value. */
	public S getFirst() {
		return first;
	}

	/** Returns the second value. */
	public T getSecond() {
		return second;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		return other instanceof ImmutablePair<?, ?> pair && Objects.equals(first, pair.first)
				&& Objects.equals(second, pair.second);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	/** Returns the pair as <code>(first, second)</code>. */
	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
