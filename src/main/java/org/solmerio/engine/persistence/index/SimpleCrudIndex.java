package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Simple key-value-map implementation for CRUD operations. */
public final class SimpleCrudIndex<K, V> extends IndexBase implements IUtilityIndex {

	private final ISerializer<K, byte[]> keySerializer;
	private final ISerializer<V, byte[]> valueSerializer;

	public SimpleCrudIndex(@NonNull IStore store, @NonNull ISerializer<K, byte[]> keySerializer,
			@NonNull ISerializer<V, byte[]> valueSerializer) {
		super(store);
		this.keySerializer = Objects.requireNonNull(keySerializer, "keySerializer");
		this.valueSerializer = Objects.requireNonNull(valueSerializer, "valueSerializer");
	}

	/** Creates an instance for a single key from an enum. */
	public static <V> SimpleCrudIndex<ESingletonKey, V> forSingleKey(@NonNull IStore store,
			@NonNull ISerializer<V, byte[]> valueSerializer) {
		return new SimpleCrudIndex<>(store, ISerializer.forEnumOrdinal(ESingletonKey.class), valueSerializer);
	}

	/** Puts a key and its corresponding value to this index. */
	public void put(@NonNull K key, @NonNull V value) throws StorageException {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(value, "value");

		store.put(serializeKey(key), serializeValue(value));
	}

	/** Puts multiple keys and corresponding values to the index. */
	public void put(@NonNull PairList<@NonNull K, @NonNull V> keysAndValues) throws StorageException {
		Objects.requireNonNull(keysAndValues, "keysAndValues");

		PairList<byte[], byte[]> serializedKeysAndValues = new PairList<>(keysAndValues.size());
		for (Pair<K, V> keyAndValue : keysAndValues) {
			K key = Objects.requireNonNull(keyAndValue.getFirst(), "key");
			V value = Objects.requireNonNull(keyAndValue.getSecond(), "value");
			serializedKeysAndValues.add(serializeKey(key), serializeValue(value));
		}

		store.put(serializedKeysAndValues);
	}

	/** Tests whether the index contains a value for the given key. */
	public boolean has(@NonNull K key) throws StorageException {
		Objects.requireNonNull(key, "key");

		return store.get(serializeKey(key)) != null;
	}

	/** Obtains the value for the key. */
	public Optional<V> get(@NonNull K key) throws StorageException {
		Objects.requireNonNull(key, "key");

		byte[] value = store.get(serializeKey(key));
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(deserializeValue(value));
	}

	/** Returns the values for each key in the keys collection. */
	public List<@Nullable V> get(@NonNull Collection<@NonNull K> keys) throws StorageException {
		Objects.requireNonNull(keys, "keys");

		List<byte[]> serializedKeys = new ArrayList<>(keys.size());

		for (K key : keys) {
			Objects.requireNonNull(key, "key");
			serializedKeys.add(serializeKey(key));
		}

		List<byte @Nullable []> values = store.get(serializedKeys);

		List<@Nullable V> result = new ArrayList<>(values.size());
		for (byte @Nullable [] value : values) {
			result.add(deserializeValue(value));
		}
		return result;
	}

	/** Returns a collection of all keys in this index. */
	public Collection<K> getKeys() throws StorageException {
		List<byte[]> serializedKeys = StorageUtils.listKeys(store);

		List<K> result = new ArrayList<>(serializedKeys.size());
		for (byte[] serializedKey : serializedKeys) {
			result.add(deserializeKey(serializedKey));
		}

		return result;
	}

	/** Gets all keys and values in this index in a single operation. */
	public PairList<K, V> getEntries() throws StorageException {
		List<byte[]> serializedKeys = StorageUtils.listKeys(store);
		List<byte[]> serializedValues = store.get(serializedKeys);

		PairList<K, V> result = new PairList<>(serializedKeys.size());
		CollectionUtils.forEachWithException(serializedKeys, serializedValues, (serializedKey, serializedValue) -> {
			result.add(deserializeKey(serializedKey), deserializeValue(serializedValue));
		});
		return result;
	}

	/**
	 * Merges the value associated with the key in the index with the new value
	 * using the mergeFunction. If the key is not in the database, this is equivalent
	 * to calling {@link #put(Object, Object)}(key, value). If the merge function
	 * returns null, the key is removed.
	 *
	 * @return the new value for the key
	 */
	public @Nullable V merge(@NonNull K key, @NonNull V value,
			BiFunction<@NonNull ? super V, @NonNull ? super V, @Nullable ? extends V> mergeFunction)
			throws StorageException {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(value, "value");
		Objects.requireNonNull(mergeFunction, "mergeFunction");

		Optional<V> oldValue = get(key);

		V newValue = value;

		if (oldValue.isPresent()) {
			newValue = mergeFunction.apply(oldValue.get(), value);
		}

		if (newValue == null) {
			remove(key);
		} else {
			put(key, newValue);
		}

		return newValue;
	}

	/** Deletes the key if present, otherwise does nothing. */
	public void remove(@NonNull K key) throws StorageException {
		store.remove(serializeKey(key));
	}

	/** Removes multiple entries for the given keys. */
	public void remove(Collection<K> keys) throws StorageException {
		List<byte[]> serializedKeys = new ArrayList<>(keys.size());
		for (K key : keys) {
			serializedKeys.add(serializeKey(key));
		}
		store.remove(serializedKeys);
	}

	/** Clears the index removing all keys and values. */
	public void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}

	private byte[] serializeValue(V value) throws StorageException {
		return valueSerializer.serialize(value);
	}

	private V deserializeValue(byte[] value) throws StorageException {
		if (value == null) {
			return null;
		}
		return valueSerializer.deserialize(value);
	}

	private byte[] serializeKey(K key) throws StorageException {
		return keySerializer.serialize(key);
	}

	private K deserializeKey(byte[] serializedKey) throws StorageException {
		return keySerializer.deserialize(serializedKey);
	}

	/** Dummy enum for singleton keys. */
	@IndexValueClass(containedInBackup = true)
	public enum ESingletonKey {
		/** The single instance. */
		INSTANCE
	}
}
