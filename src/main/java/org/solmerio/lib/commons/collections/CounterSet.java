package org.solmerio.lib.commons.collections;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts how often each element was added. Elements keep the order in which they were first
 * counted.
 *
 * @param <E> the element type
 */
public class CounterSet<E> {

	/** The count for each element counted at least once. */
	private final Map<E, Integer> counts = new LinkedHashMap<>();

	/** Increases the count of the given element by one. */
	public void inc(E element) {
		counts.merge(element, 1, Integer::sum);
	}

	/** Returns the count of the given element, which is 0 for an element never counted. */
	public int getValue(E element) {
		return counts.getOrDefault(element, 0);
	}

	/** Returns the elements counted at least once. */
	public UnmodifiableSet<E> getKeys() {
		return new UnmodifiableSet<>(counts.keySet());
	}
}
