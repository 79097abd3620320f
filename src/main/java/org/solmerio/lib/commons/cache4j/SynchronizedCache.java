package org.solmerio.lib.commons.cache4j;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.cache4j.backend.ICacheBackend;

/**
 * Cache that may be used by several threads. Access to the backend is synchronized; a missing value is created
 * outside the lock, so a slow creation does not block other lookups (two threads may then create the same value,
 * and the later one is kept).
 * 
 * @param <K>
 *            the key type.
 * @param <V>
 *            the value type.
 * @param <X>
 *            the exception thrown when a value cannot be created.
 */
public class SynchronizedCache<K, V, X extends Exception> implements ICache<K, V, X> {

	/** Name of the cache, used in its string representation. */
	private final String name;

	/** Creates the values for keys that are not cached. */
	private final ICacheEntryFactory<K, V, X> factory;

	/** Stores the cached entries and decides which are evicted. Also the lock for all accesses. */
	private final ICacheBackend<K, V> backend;

	/** Constructor. */
	public SynchronizedCache(String name, ICacheEntryFactory<K, V, X> factory, ICacheBackend<K, V> backend) {
		CCSMAssert.isNotNull(factory, "factory must not be null");
		CCSMAssert.isNotNull(backend, "backend must not be null");
		this.name = name;
		this.factory = factory;
		this.backend = backend;
	}

	/** {@inheritDoc} */
	@Override
	public V obtain(K key) throws X {
		synchronized (backend) {
			V value = backend.get(key);
			if (value != null) {
				return value;
			}
		}
		V value = factory.create(key);
		synchronized (backend) {
			backend.put(key, value);
		}
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "SynchronizedCache " + name;
	}
}
