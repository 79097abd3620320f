package org.solmerio.engine.persistence.store.util;

import java.io.Serializable;
import java.util.Arrays;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The key of an entry in a store, kept as the bytes under which it is stored. Keys are equal when their bytes
 * are, and they are ordered as the store orders them (unsigned bytes, lexicographically).
 */
@IndexValueClass
public final class StorageKey implements Serializable, Comparable<StorageKey> {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The bytes of the key. */
	private final byte[] key;

	/** Creates the key stored for the given string (its UTF-8 bytes). */
	public StorageKey(String key) {
		this.key = StringUtils.stringToBytes(key);
	}

	/** Returns a copy of the bytes of the key. */
	public byte[] getKey() {
		return key.clone();
	}

	/** Returns the key as a string, decoding its bytes as UTF-8. */
	public String getAsString() {
		return StringUtils.bytesToString(key);
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(StorageKey other) {
		return Arrays.compareUnsigned(key, other.key);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof StorageKey storageKey && Arrays.equals(key, storageKey.key);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Arrays.hashCode(key);
	}

	/** Returns the key as a string. */
	@Override
	public String toString() {
		return getAsString();
	}
}
