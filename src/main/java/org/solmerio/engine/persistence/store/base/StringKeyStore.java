package org.solmerio.engine.persistence.store.base;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** A store that also accepts string keys, which it stores as their UTF-8 bytes. */
public class StringKeyStore extends DelegatingStore {

	/** Creates the store on top of the given one. */
	public StringKeyStore(IStore delegate) {
		super(delegate);
	}

	/** Returns the value for the given key or null if there is none. */
	public byte @Nullable [] getWithString(String key) throws StorageException {
		return get(StringUtils.stringToBytes(key));
	}

	/** Puts the value for the given key. */
	public void putWithString(String key, byte[] value) throws StorageException {
		put(StringUtils.stringToBytes(key), value);
	}

	/** Puts all given key / value pairs. */
	public void putWithStrings(PairList<String, byte[]> keyValuePairs) throws StorageException {
		PairList<byte[], byte[]> bytePairs = new PairList<>(keyValuePairs.size());
		for (Pair<String, byte[]> pair : keyValuePairs) {
			bytePairs.add(StringUtils.stringToBytes(pair.getFirst()), pair.getSecond());
		}
		put(bytePairs);
	}

	/** Removes the entry for the given key, if present. */
	public void removeWithString(String key) throws StorageException {
		remove(StringUtils.stringToBytes(key));
	}

	/** Removes the entries for the given keys, if present. */
	public void removeWithStrings(List<String> keys) throws StorageException {
		remove(CollectionUtils.map(keys, StringUtils::stringToBytes));
	}
}
