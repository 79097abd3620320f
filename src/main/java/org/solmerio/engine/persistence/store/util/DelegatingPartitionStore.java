package org.solmerio.engine.persistence.store.util;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A named partition of another store. Every key is stored in the delegate with the partition's prefix (see
 * {@link #buildStoragePathPrefix(String)}) in front, and scans return the keys without it. Partitions with
 * different names never see each other's keys, and partitions can be nested.
 */
public class DelegatingPartitionStore implements IStore {

	/** Ends the name in a storage path prefix. UTF-8 names never contain it, so no prefix starts another. */
	private static final byte PREFIX_TERMINATOR = 0;

	/** The store holding the partition's entries. */
	private final IStore delegate;

	/** The name of the partition. */
	private final String partitionName;

	/** The prefix of all keys of this partition in the delegate. */
	private final byte[] prefix;

	/** Creates the partition with the given name in the given store. */
	public DelegatingPartitionStore(IStore delegate, String partitionName) {
		CCSMAssert.isNotNull(delegate, "delegate");
		CCSMAssert.isTrue(partitionName.indexOf(PREFIX_TERMINATOR) < 0, "Partition names must not contain 0 characters");
		this.delegate = delegate;
		this.partitionName = partitionName;
		this.prefix = buildStoragePathPrefix(partitionName);
	}

	/**
	 * Returns the prefix under which the partition with the given name keeps its keys in the underlying store: the
	 * name's UTF-8 bytes followed by a 0 byte.
	 */
	public static byte[] buildStoragePathPrefix(String partitionName) {
		return ByteArrayUtils.concat(StringUtils.stringToBytes(partitionName), new byte[] { PREFIX_TERMINATOR });
	}

	/** Returns the key in the delegate for the given partition key. */
	private byte[] toStorageKey(byte[] key) {
		return ByteArrayUtils.concat(prefix, key);
	}

	/** Returns the keys in the delegate for the given partition keys. */
	private List<byte[]> toStorageKeys(List<byte[]> keys) {
		return CollectionUtils.map(keys, this::toStorageKey);
	}

	/** Returns a callback that hands the keys to the given callback without the partition prefix. */
	private IKeyValueCallback stripPrefix(IKeyValueCallback callback) {
		return (key, value) -> callback.callback(Arrays.copyOfRange(key, prefix.length, key.length), value);
	}

	/** Returns the first key in the delegate that follows all keys of this partition. */
	private byte[] partitionEnd() {
		byte[] end = prefix.clone();
		end[end.length - 1]++;
		return end;
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		return delegate.get(toStorageKey(key));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		return delegate.get(toStorageKeys(keys));
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		delegate.put(toStorageKey(key), value);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keyValuePairs) throws StorageException {
		PairList<byte[], byte[]> storagePairs = new PairList<>(keyValuePairs.size());
		for (Pair<byte[], byte[]> pair : keyValuePairs) {
			storagePairs.add(toStorageKey(pair.getFirst()), pair.getSecond());
		}
		delegate.put(storagePairs);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		delegate.remove(toStorageKey(key));
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		delegate.remove(toStorageKeys(keys));
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte @NonNull [] keyPrefix) throws StorageException {
		delegate.removeByPrefix(toStorageKey(keyPrefix));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		delegate.scan(toStorageKey(beginKey), endKey == null ? partitionEnd() : toStorageKey(endKey),
				stripPrefix(callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] keyPrefix, IKeyValueCallback callback) throws StorageException {
		delegate.scan(toStorageKey(keyPrefix), stripPrefix(callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		delegate.scan(toStorageKeys(prefixes), CollectionUtils.map(callbacks, this::stripPrefix));
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		delegate.scanKeys(beginKey == null ? prefix : toStorageKey(beginKey),
				endKey == null ? partitionEnd() : toStorageKey(endKey), stripPrefix(callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @NonNull [] keyPrefix, IKeyValueCallback callback) throws StorageException {
		delegate.scanKeys(toStorageKey(keyPrefix), stripPrefix(callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		delegate.scanKeys(toStorageKeys(prefixes), CollectionUtils.map(callbacks, this::stripPrefix));
	}

	/** Obtains a lock of the delegate whose name is scoped by the partition name. */
	@Override
	public Lock obtainLock(String name) {
		return delegate.obtainLock(partitionName + "/" + name);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capabilityType) {
		return delegate.getCapability(capabilityType);
	}
}
