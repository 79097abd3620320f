package org.solmerio.lib.commons.cache4j;

/**
 * Creates the value of a cache entry for a key that is not cached yet.
 * 
 * @param <K>
 *            the key type.
 * @param <V>
 *            the value type.
 * @param <X>
 *            the exception thrown when a value cannot be created.
 */
@FunctionalInterface
public interface ICacheEntryFactory<K, V, X extends Exception> {

	/** Creates the value for the given key. */
	V create(K key) throws X;
}
