package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class for maps from a key to a collection of values. Keys keep the order in which they
 * were first added; a key is present as soon as one value was added for it.
 *
 * @param <K> the key type
 * @param <V> the value type
 * @param <C> the type of the value collections
 */
public abstract class CollectionMapBase<K, V, C extends Collection<V>> implements Iterable<Map.Entry<K, C>> {

	/** The values for each key. */
	private final Map<K, C> collections = new LinkedHashMap<>();

	/** Creates an empty collection for the values of a new key. */
	protected abstract C createCollection();

	/** Adds the value to the collection of the given key. */
	public void add(K key, V value) {
		collections.computeIfAbsent(key, newKey -> createCollection()).add(value);
	}

	/** Adds all values of the other map to the collections of their keys in this map. */
	public void addAll(CollectionMapBase<K, V, ?> other) {
		other.collections.forEach(
				(key, values) -> collections.computeIfAbsent(key, newKey -> createCollection()).addAll(values));
	}

	/**
	 * Returns the collection of values of the given key, or <code>null</code> if no value was added
	 * for it.
	 */
	public C getCollection(K key) {
		return collections.get(key);
	}

	/**
	 * Returns the collection of values of the given key (changes to it change this map), or a new empty
	 * collection if no value was added for it.
	 */
	public C getCollectionOrEmpty(K key) {
		return collections.getOrDefault(key, createCollection());
	}

	/** Removes the given key and its values. */
	public void removeCollection(K key) {
		collections.remove(key);
	}

	/** Returns whether the value was added for the given key. */
	public boolean contains(K key, V value) {
		C values = collections.get(key);
		return values != null && values.contains(value);
	}

	/** Iterates the keys with their collections of values, in key order. */
	@Override
	public Iterator<Map.Entry<K, C>> iterator() {
		return Collections.unmodifiableMap(collections).entrySet().iterator();
	}
}
