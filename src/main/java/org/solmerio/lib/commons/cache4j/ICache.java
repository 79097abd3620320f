package org.solmerio.lib.commons.cache4j;

/**
 * A cache that returns the value for a key, creating and storing it on a miss.
 * 
 * @param <K>
 *            the key type.
 * @param <V>
 *            the value type.
 * @param <X>
 *            the exception thrown when a value cannot be created.
 */
public interface ICache<K, V, X extends Exception> {

	/** Returns the value for the key, creating it if it is not cached. */
	V obtain(K key) throws X;
}
