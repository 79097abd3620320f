package org.solmerio.lib.commons.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * An ordered list of pairs, stored as two parallel lists of first and second values. Iterating it
 * yields a new {@link Pair} per position.
 *
 * @param <S> the type of the first values
 * @param <T> the type of the second values
 */
public class PairList<S, T> implements Iterable<Pair<S, T>> {

	/** The first values by position. */
	private final List<S> firstElements;

	/** The second values by position. */
	private final List<T> secondElements;

	/** Creates an empty list. */
	public PairList() {
		this(10);
	}

	/** Creates an empty list with room for the given number of pairs. */
	public PairList(int initialCapacity) {
		firstElements = new ArrayList<>(initialCapacity);
		secondElements = new ArrayList<>(initialCapacity);
	}

	/** Returns a new empty list. */
	public static <S, T> PairList<S, T> emptyPairList() {
		return new PairList<>(0);
	}

	/** Creates a list of the map's entries, in the map's iteration order. */
	public static <S, T> PairList<S, T> fromMap(Map<? extends S, ? extends T> map) {
		PairList<S, T> result = new PairList<>(map.size());
		map.forEach(result::add);
		return result;
	}

	/**
	 * Creates a list that pairs the elements of both collections by position. Both collections must
	 * have the same size.
	 */
	public static <S, T> PairList<S, T> zip(Collection<? extends S> firstElements,
			Collection<? extends T> secondElements) {
		CCSMAssert.isTrue(firstElements.size() == secondElements.size(),
				"Zipped collections must have the same size");
		PairList<S, T> result = new PairList<>(firstElements.size());
		result.firstElements.addAll(firstElements);
		result.secondElements.addAll(secondElements);
		return result;
	}

	/** Appends a pair. */
	public void add(S first, T second) {
		firstElements.add(first);
		secondElements.add(second);
	}

	/** Returns the number of pairs. */
	public int size() {
		return firstElements.size();
	}

	/** Returns whether the list holds no pair. */
	public boolean isEmpty() {
		return firstElements.isEmpty();
	}

	/** Returns the first value at the given position. */
	public S getFirst(int index) {
		return firstElements.get(index);
	}

	/** Returns the second value at the given position. */
	public T getSecond(int index) {
		return secondElements.get(index);
	}

	/** Returns a new list of all first values, in order. */
	public List<S> getFirstList() {
		return new ArrayList<>(firstElements);
	}

	/** Returns a new list of all second values, in order. */
	public List<T> getSecondList() {
		return new ArrayList<>(secondElements);
	}

	/** Returns the position of the first pair whose first value equals the given one, if any. */
	public Optional<Integer> indexOfFirst(S first) {
		int index = firstElements.indexOf(first);
		if (index == -1) {
			return Optional.empty();
		}
		return Optional.of(index);
	}

	/**
	 * Returns a new map from the first to the second values. If a first value occurs more than
	 * once, the map holds the second value of its last occurrence.
	 */
	public Map<S, T> toMap() {
		Map<S, T> result = new HashMap<>();
		forEach(result::put);
		return result;
	}

	/** Performs the action for the values of each pair, in order. */
	public void forEach(BiConsumer<? super S, ? super T> action) {
		for (int i = 0; i < size(); i++) {
			action.accept(firstElements.get(i), secondElements.get(i));
		}
	}

	/** Iterates the pairs in order; removing through the iterator is not supported. */
	@Override
	public Iterator<Pair<S, T>> iterator() {
		return new Iterator<>() {

			/** The position of the next pair. */
			private int index = 0;

			/** {@inheritDoc} */
			@Override
			public boolean hasNext() {
				return index < size();
			}

			/** {@inheritDoc} */
			@Override
			public Pair<S, T> next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				Pair<S, T> pair = new Pair<>(firstElements.get(index), secondElements.get(index));
				index++;
				return pair;
			}
		};
	}
}
