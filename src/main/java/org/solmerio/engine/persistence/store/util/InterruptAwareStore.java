/*
 * Each storage operation here first checks the current thread's interrupt status and then forwards
 * the call unchanged to the wrapped store. If the thread was interrupted, the call fails with a
 * StorageException caused by an InterruptedException, and the wrapped store is never reached. The
 * exceptions are obtainLock and getCapability, which skip the check. No state is kept besides the
 * delegate, so one wrapper can serve any number of threads as far as the delegate allows.
 */
package org.solmerio.engine.persistence.store.util;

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
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * An {@link IStore} wrapper that prevents most actions from being performed if an interrupt has occurred.
 */
public class InterruptAwareStore implements IStore {

	/**
	 * Receives every call once the interrupt check passes. It is set once in the constructor and
	 * never null.
	 */
	private final IStore delegate;

	public InterruptAwareStore(IStore store) {
		// Fails at construction rather than on the first forwarded call.
		CCSMAssert.isNotNull(store, () -> String.format("Expected \"%s\" to be not null", "store"));
		delegate = store;
	}

	@Override
	public byte[] get(byte @NonNull [] key) throws StorageException {
		// The check comes before delegating, so an interrupted thread starts no read. An interrupt
		// that arrives while the delegate is running is not seen by this wrapper.
		checkForInterrupt();
		return delegate.get(key);
	}

	@Override
	public List<byte[]> get(List<byte @NonNull []> keys) throws StorageException {
		checkForInterrupt();
		return delegate.get(keys);
	}

	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		checkForInterrupt();
		delegate.put(key, value);
	}

	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		checkForInterrupt();
		delegate.put(keysValues);
	}

	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		checkForInterrupt();
		delegate.remove(key);
	}

	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		checkForInterrupt();
		delegate.remove(keys);
	}

	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		checkForInterrupt();
		delegate.removeByPrefix(prefix);
	}

	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		checkForInterrupt();
		delegate.scan(beginKey, endKey, callback);
	}

	@Override
	public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		checkForInterrupt();
		delegate.scan(prefix, callback);
	}

	@Override
	public void scan(List<byte @NonNull []> prefixes, IKeyValueCallback callback) throws StorageException {
		checkForInterrupt();
		delegate.scan(prefixes, callback);
	}

	@Override
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		checkForInterrupt();
		delegate.scanKeys(beginKey, endKey, callback);
	}

	@Override
	public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		checkForInterrupt();
		delegate.scanKeys(prefix, callback);
	}

	@Override
	public void scanKeys(List<byte @NonNull []> prefixes, IKeyValueCallback callback) throws StorageException {
		checkForInterrupt();
		delegate.scanKeys(prefixes, callback);
	}

	@Override
	public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		checkForInterrupt();
		delegate.scan(prefixes, callbacks);
	}

	@Override
	public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		checkForInterrupt();
		delegate.scanKeys(prefixes, callbacks);
	}

	@Override
	public Lock obtainLock(String suffix) {
		// There is no interrupt check here, so a lock is handed out even on an interrupted thread,
		// and that thread's flag stays set.
		return delegate.obtainLock(suffix);
	}

	@Override
	public void performWithLock(RunnableWithException<StorageException> lockAction) throws StorageException {
		// The flag is checked once before the locked action. The action itself runs inside the
		// delegate without a further check from this wrapper.
		checkForInterrupt();
		delegate.performWithLock(lockAction);
	}

	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		return delegate.getCapability(capability);
	}

	/** Throws a {@link StorageException} if an interrupt has occurred. */
	private static void checkForInterrupt() throws StorageException {
		// Thread.interrupted() clears the flag as it reads it. After this throws, the thread no
		// longer appears interrupted, so a second call would pass unless the caller sets the flag
		// again.
		if (Thread.interrupted()) {
			throw new StorageException(new InterruptedException("Thread was interrupted"));
		}
	}

}
