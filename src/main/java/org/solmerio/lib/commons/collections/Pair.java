package org.solmerio.lib.commons.collections;

/**
 * The pair of two values used throughout the code base. It is an {@link ImmutablePair}, so
 * methods written for {@link ImmutablePair} (e.g. <code>ImmutablePair::getSecond</code>) also
 * apply to it.
 *
 * @param <S> the type of the first value
 * @param <T> the type of the second value
 */
public class Pair<S, T> extends ImmutablePair<S, T> {

	/** Constructor. */
	public Pair(S first, T second) {
		super(first, second);
	}

	/** Creates a pair, inferring its type arguments from the values. */
	public static <S, T> Pair<S, T> createPair(S first, T second) {
		return new Pair<>(first, second);
	}
}
