package org.solmerio.lib.commons.collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps each key to a list of values, which keeps the values in the order they were added
 * (including repeated values).
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class ListMap<K, V> extends CollectionMapBase<K, V, List<V>> {

	/** Creates a list map holding the single given value for the given key. */
	public static <K, V> ListMap<K, V> of(K key, V value) {
		ListMap<K, V> result = new ListMap<>();
		result.add(key, value);
		return result;
	}

	/**
	 * Creates a list map from the given key-value pairs in their order, leaving out the pairs whose
	 * value is <code>null</code> or empty.
	 */
	@SafeVarargs
	public static ListMap<String, String> fromNonEmptyPairs(ImmutablePair<String, String>... pairs) {
		ListMap<String, String> result = new ListMap<>();
		for (ImmutablePair<String, String> pair : pairs) {
			if (pair.getSecond() != null && !pair.getSecond().isEmpty()) {
				result.add(pair.getFirst(), pair.getSecond());
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected List<V> createCollection() {
		return new ArrayList<>();
	}
}
