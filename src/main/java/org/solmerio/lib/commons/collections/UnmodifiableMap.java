package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * A read-only view of a map. Reading methods delegate to the wrapped map, changing methods
 * (including {@link Map.Entry#setValue(Object)} on its entries) throw an
 * {@link UnsupportedOperationException}. Equality and hash code follow the {@link Map} contract.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class UnmodifiableMap<K, V> implements Map<K, V>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The read-only view of the wrapped map. */
	private final Map<K, V> map;

	/** Constructor. */
	public UnmodifiableMap(Map<? extends K, ? extends V> map) {
		this.map = Collections.unmodifiableMap(map);
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return map.size();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	/** {@inheritDoc} */
	@Override
	public V get(Object key) {
		return map.get(key);
	}

	/** Returns a read-only view of the keys. */
	@Override
	public UnmodifiableSet<K> keySet() {
		return new UnmodifiableSet<>(map.keySet());
	}

	/** Returns a read-only view of the values. */
	@Override
	public UnmodifiableCollection<V> values() {
		return new UnmodifiableCollection<>(map.values());
	}

	/** Returns a read-only view of the entries; their values cannot be set. */
	@Override
	public UnmodifiableSet<Entry<K, V>> entrySet() {
		return new UnmodifiableSet<>(map.entrySet());
	}

	/** Always throws, as the map must not be changed. */
	@Override
	public V put(K key, V value) {
		throw new UnsupportedOperationException();
	}

	/** Always throws, as the map must not be changed. */
	@Override
	public V remove(Object key) {
		throw new UnsupportedOperationException();
	}

	/** Always throws, as the map must not be changed. */
	@Override
	public void putAll(Map<? extends K, ? extends V> entries) {
		throw new UnsupportedOperationException();
	}

	/** Always throws, as the map must not be changed. */
	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other == this || map.equals(other);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return map.hashCode();
	}

	/** Returns the string representation of the wrapped map. */
	@Override
	public String toString() {
		return map.toString();
	}
}
