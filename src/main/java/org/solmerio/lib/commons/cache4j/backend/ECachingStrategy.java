package org.solmerio.lib.commons.cache4j.backend;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Strategies deciding which entries a cache keeps once it is full. */
public enum ECachingStrategy {

	/** Keeps the most recently used entries and evicts the least recently used one first. */
	LRU;

	/** Returns a new, empty backend following this strategy that holds at most the given number of entries. */
	public <K, V> ICacheBackend<K, V> getBackend(int maxSize) {
		CCSMAssert.isTrue(maxSize > 0, "maxSize must be positive");
		return switch (this) {
		case LRU -> new LruBackend<>(maxSize);
		};
	}

	/**
	 * Backend evicting the least recently used entry once more than the maximum number of entries are stored.
	 * 
	 * @param <K>
	 *            the key type.
	 * @param <V>
	 *            the value type.
	 */
	private static final class LruBackend<K, V> implements ICacheBackend<K, V> {

		/** The entries in access order, the least recently used first. */
		private final Map<K, V> entries;

		/** Constructor. */
		private LruBackend(int maxSize) {
			entries = new LinkedHashMap<>(16, 0.75f, true) {

				/** Version for serialization. */
				private static final long serialVersionUID = 1L;

				/** Evicts the least recently used entry once the maximum size is exceeded. */
				@Override
				protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
					return size() > maxSize;
				}
			};
		}

		/** {@inheritDoc} */
		@Override
		public V get(K key) {
			return entries.get(key);
		}

		/** {@inheritDoc} */
		@Override
		public void put(K key, V value) {
			entries.put(key, value);
		}
	}
}
