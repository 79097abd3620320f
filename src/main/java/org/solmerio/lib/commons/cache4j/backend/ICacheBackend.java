package org.solmerio.lib.commons.cache4j.backend;

/**
 * Storage of cache entries, which evicts entries according to its caching strategy. Implementations are not
 * thread-safe; callers synchronize.
 * 
 * @param <K>
 *            the key type.
 * @param <V>
 *            the value type.
 */
public interface ICacheBackend<K, V> {

	/** Returns the value stored for the key or <code>null</code> if there is none. */
	V get(K key);

	/** Stores the value for the key, possibly evicting other entries. */
	void put(K key, V value);
}
