package org.solmerio.engine.persistence.store;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * A Store provides basic storage functionality: put, get (by key) and scan (by
 * prefix), remove.
 * 
 * It does not distinguish between different tables. If needed, it must be ensured that the table name is part of the
 * key.
 * 
 * Users are required to use the lock provided by {@link #obtainLock(String)} to perform concurrency control.
 * 
 * Implementations of this interface must be thread-safe.
 */
public interface IStore extends ILockProvider {

	/**
	 * Gets the value for a single key or null if it does not exist.
	 */
	byte @Nullable [] get(byte @NonNull [] key) throws StorageException;

	/**
	 * Gets the values for a list of keys in the order of the key list or null if it does not exist.
	 */
	List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException;

	/**
	 * Puts a value for a single key.
	 */
	void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException;

	/**
	 * Puts a list of key / value pairs.
	 */
	void put(PairList<byte @NonNull [], byte @NonNull []> keyValuePairs) throws StorageException;

	/**
	 * Removes a key / value from the store. If the key is not present, does nothing.
	 */
	void remove(byte @NonNull [] key) throws StorageException;

	/**
	 * Removes a set of key / value pair from the store. If a key is not present, does nothing.
	 */
	void remove(List<byte @NonNull []> keys) throws StorageException;

	/**
	 * Removes all key / value pairs from the store where their keys have the given prefix.
	 */
	void removeByPrefix(byte @NonNull [] prefix) throws StorageException;

	/**
	 * Scans through a key range. The callback MAY abort the scan by returning false.
	 * 
	 * It is allowed (but not encouraged) to add/remove values while scanning.
	 * 
	 * Implementations MUST be implemented in a lazily fashion, i.e. values should be fetched from the store when
	 * needed.
	 * 
	 * @param beginKey
	 *            Begin of key range (inclusive).
	 * @param endKey
	 *            End of key range (exclusive). If this is null, it is the same as requesting the highest possible end
	 *            key, but null might be faster. If not null, the end must NOT have the same prefix as the begin key, so
	 *            {@link #scanKeys} does not need to add any filters.
	 */
	void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) throws StorageException;

	/**
	 * Scans through all values with the given key prefix.
	 */
	void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException;

	/**
	 * Scans through multiple key prefixes that have optional separate callbacks. This is equivalent to invoking the
	 * simple scan for each prefix, but can be optimized.
	 * 
	 * The number of prefixes must be the same as the number of callbacks.
	 */
	void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException;

	/**
	 * Scans through multiple key prefixes that share a single callback. This is equivalent to invoking the simple scan
	 * for each prefix, but can be optimized.
	 */
	default void scan(List<byte @NonNull []> prefixes, IKeyValueCallback callback) throws StorageException {
		// nCopies repeats the one callback once per prefix, which meets the rule that prefixes and
		// callbacks have equal counts. For example, 3 prefixes give a list of 3 references to the
		// same callback, and an empty prefix list gives an empty callback list.
		scan(prefixes, Collections.nCopies(prefixes.size(), callback));
	}

	/**
	 * Scans through the keys of a store. This is similar to {@link #scan(byte[], byte[], IKeyValueCallback)} with the
	 * difference that this method does not necessarily fetch the values.
	 * 
	 * @param beginKey
	 *            Begin of key range (inclusive).
	 * @param endKey
	 *            End of key range (exclusive). If this is null, it is the same as requesting the highest possible end
	 *            key, but null might be faster. If not null, the end must NOT have the same prefix as the begin key, so
	 *            {@link #scanKeys} does not need to add any filters.
	 */
	void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException;

	/**
	 * Scans through the keys with the given prefix of a store. This is similar to {@link IStore#scan(byte[],
	 * IKeyValueCallback)} with the difference that this method does not fetch the values.
	 */
	void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException;

	/**
	 * Scans through multiple prefixes of a store. This is similar to {@link IStore#scan(java.util.List, List)} with the
	 * difference that this method does not fetch the values.
	 * 
	 * The number of prefixes must be the same as the number of callbacks.
	 */
	void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException;

	/**
	 * Scans through multiple prefixes of a store. This is similar to {@link IStore#scan(byte[], IKeyValueCallback)}
	 * with the difference that this method does not fetch the values.
	 * 
	 * This is equivalent to invoking {@link #scanKeys(byte[], IKeyValueCallback)} for each prefix individually but may be optimized.
	 */
	default void scanKeys(List<byte @NonNull []> prefixes, IKeyValueCallback callback) throws StorageException {
		// Same expansion as in scan: one copy of the shared callback per prefix, so the list
		// overload sees matching sizes.
		scanKeys(prefixes, Collections.nCopies(prefixes.size(), callback));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	Lock obtainLock(String name);

	/**
	 * Obtains a lock and performs the given action with this lock. Pretty much the same as obtaining a lock, doing the
	 * action and unlocking it.
	 * 
	 * @see ILockProvider#obtainLock(String)
	 */
	default void performWithLock(RunnableWithException<StorageException> lockAction) throws StorageException {
		// Every caller that supplies no suffix passes this same fixed name to obtainLock, so all
		// such calls ask for one shared lock scope.
		performWithLock(lockAction, "perform-with-lock");
	}

	/**
	 * Obtains a lock with the given name and performs the given action using this lock. This is similar to
	 * {@link #performWithLock(RunnableWithException)} with the minor difference that you can supply a name for the
	 * locked scope (see {@link #obtainLock(String)}).
	 * 
	 * @param lockNameSuffix
	 *            The name of the locked scope. Should usually correlate positively with the locked action, e.g. the
	 *            method name.
	 */
	default void performWithLock(RunnableWithException<StorageException> lockAction, String lockNameSuffix)
			throws StorageException {
		// The lock name is the suffix alone; obtainLock decides how it maps to an actual lock.
		Lock lock = obtainLock(lockNameSuffix);
		// lock() sits outside the try, so if acquiring fails, the finally block never calls unlock
		// on a lock that was not taken.
		lock.lock();
		try {
			lockAction.run();
		} finally {
			// Unlocking in finally releases the lock even when the action throws a
			// StorageException or a runtime exception.
			lock.unlock();
		}
	}

	/**
	 * Returns the capability with the given class or {@link Optional#empty()} if this store does not have it. This
	 * enables using capability specific functions by casting the returned capability. This MUST NOT be used for features
	 * that affect the persistent representation.
	 */
	<T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capabilityType);
}
