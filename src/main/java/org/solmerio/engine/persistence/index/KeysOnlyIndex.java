package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This index uses a store as a set to store a key without any values. Thus, only check for existence is
 * supported with this index.
 */
public final class KeysOnlyIndex extends IndexBase implements IUtilityIndex {

	/** A dummy value that is stored into the delegate store to store the actual keys. */
	private static final byte[] DUMMY_VALUE = {};

	/** Creates a new index in the passed {@code store}. */
	public KeysOnlyIndex(IStore store) {
		super(store);
	}

	/** Returns whether the {@code key} is part of this index. */
	public boolean hasKey(String key) throws StorageException {
		// Presence is signalled only by a non-null result, since every stored value is the same
		// empty array.
		return store.getWithString(key) != null;
	}

	/** Stores the {@code key} into this index. */
	public void storeKey(String key) throws StorageException {
		store.putWithString(key, DUMMY_VALUE);
	}

	/** Stores the {@code keys} into this index. */
	public void storeKeys(List<String> keys) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// One dummy value per key keeps both lists the same length for zipping by position.
		keys.forEach(key -> values.add(DUMMY_VALUE));

		store.putWithStrings(PairList.zip(keys, values));
	}

	/** Returns a stream of all keys of this index that start with the passed {@code prefix}. */
	public Stream<String> streamKeysStartingWith(String prefix) throws StorageException {
		// Matching is on the string form of the keys; returned bytes are converted back to
		// strings.
		return StorageUtils.listKeysStartingWith(prefix, store).stream().map(StringUtils::bytesToString);
	}

	/** Removes the {@code key} from the index. */
	public void removeKey(String key) throws StorageException {
		store.removeWithString(key);
	}

	/** Removes all passed keys in {@code keys} from the index. */
	public void removeKeys(List<String> keys) throws StorageException {
		store.removeWithStrings(keys);
	}

	/** Asks the store for a list of keys which are part of this index. */
	public List<String> listKeys() throws StorageException {
		return StorageUtils.listStringKeys(store);
	}

	/** Removes all entries within this index. */
	public void clear() throws StorageException {
		// Clears the entire underlying store, not just keys written through this instance.
		StorageUtils.clearStore(store);
	}
}
