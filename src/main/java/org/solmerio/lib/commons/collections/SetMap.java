package org.solmerio.lib.commons.collections;

import java.util.HashSet;
import java.util.Set;

/**
 * Maps each key to a set of values; adding a value twice for a key keeps it once.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class SetMap<K, V> extends CollectionMapBase<K, V, Set<V>> {

	/** {@inheritDoc} */
	@Override
	protected Set<V> createCollection() {
		return new HashSet<>();
	}
}
