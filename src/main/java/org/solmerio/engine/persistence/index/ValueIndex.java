package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index that maps string keys to values.
 *
 * @param <T>
 *            the type of the values
 */
public final class ValueIndex<T> extends IndexBase implements IUtilityIndex {

	/** Converts values to and from their stored form. */
	private final ISerializer<T, byte[]> valueSerializer;

	/** Creates the index on the given store. */
	private ValueIndex(IStore store, ISerializer<T, byte[]> valueSerializer) {
		super(store);
		this.valueSerializer = valueSerializer;
	}

	/** Creates an index on the given store that stores its values with Java serialization. */
	public static <T extends Serializable> ValueIndex<T> forSerializable(IStore store) {
		return new ValueIndex<>(store, ISerializer.forSerializable());
	}

	/** Returns the value for the given key or null if there is none. */
	public @Nullable T getValue(String key) throws StorageException {
		byte[] value = store.getWithString(key);
		if (value == null) {
			return null;
		}
		return valueSerializer.deserialize(value);
	}

	/** Sets the values for the given keys. */
	public void setValues(PairList<String, T> keysAndValues) throws StorageException {
		PairList<String, byte[]> serialized = new PairList<>(keysAndValues.size());
		for (Pair<String, T> keyAndValue : keysAndValues) {
			serialized.add(keyAndValue.getFirst(), valueSerializer.serialize(keyAndValue.getSecond()));
		}
		store.putWithStrings(serialized);
	}

	/** Returns all keys and values, ordered by key. */
	public PairList<String, T> getAllEntries() throws StorageException {
		List<byte[]> keys = StorageUtils.listKeys(store);
		List<byte @Nullable []> values = store.get(keys);
		PairList<String, T> entries = new PairList<>(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			byte[] value = values.get(i);
			// an entry removed since listing the keys is left out
			if (value != null) {
				entries.add(StringUtils.bytesToString(keys.get(i)), valueSerializer.deserialize(value));
			}
		}
		return entries;
	}

	/** Removes all entries whose values match the given predicate. */
	public void removeValuesMatching(Predicate<? super T> predicate) throws StorageException {
		List<String> keysToRemove = new ArrayList<>();
		for (Pair<String, T> entry : getAllEntries()) {
			if (predicate.test(entry.getSecond())) {
				keysToRemove.add(entry.getFirst());
			}
		}
		store.removeWithStrings(keysToRemove);
	}
}
