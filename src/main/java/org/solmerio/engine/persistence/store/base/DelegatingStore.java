/*
 * Forwards every IStore call unchanged to the wrapped store, so a subclass overrides only the
 * calls it changes and inherits the rest. StringKeyStore builds on it: its string methods convert
 * keys and then call the inherited get, put and remove, which reach the delegate through these
 * forwards.
 */
package org.solmerio.engine.persistence.store.base;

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
import org.solmerio.lib.commons.collections.PairList;

/** A store that passes every call on to another store. Decorators override the calls they change. */
public class DelegatingStore implements IStore {

	/** The store that receives all calls. */
	private final IStore delegate;

	/** Creates a store delegating to the given one. */
	public DelegatingStore(IStore delegate) {
		// Checked up front because every method below dereferences the delegate.
		CCSMAssert.isNotNull(delegate, "delegate");
		this.delegate = delegate;
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		// Returns the delegate's array as is; whether the caller gets a copy depends on the
		// delegate (FileStore clones it).
		return delegate.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		return delegate.get(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		delegate.put(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keyValuePairs) throws StorageException {
		delegate.put(keyValuePairs);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		delegate.remove(key);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		delegate.remove(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		delegate.removeByPrefix(prefix);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		// A null end key is passed through, so the delegate decides what an open end means;
		// FileStore then scans to the last entry.
		delegate.scan(beginKey, endKey, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		delegate.scan(prefix, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		delegate.scan(prefixes, callbacks);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		// Unlike scan, the begin key may also be null here; FileStore then starts at the first
		// entry.
		delegate.scanKeys(beginKey, endKey, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		delegate.scanKeys(prefix, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		delegate.scanKeys(prefixes, callbacks);
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String name) {
		// The lock comes from the delegate, so this wrapper and its delegate hand out the same
		// lock for the same name.
		return delegate.obtainLock(name);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capabilityType) {
		// Reports exactly the delegate's capabilities; a FileStore delegate reports none.
		return delegate.getCapability(capabilityType);
	}
}
