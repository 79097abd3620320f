package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Index mapping {@link UniformPath}s to values. Multiple operations are offered
 * for convenient batch query/manipulation of a collection of keys.
 */
public final class UniformPathToValueIndex<T> implements IUtilityIndex {

	/** The store in which the values are stored. */
	private final IStore store;
	/** A serializer to serialize keys. */
	private final UniformPathSerializer keySerializer;
	/** A serializer to serialize values. */
	private final ISerializer<T, byte[]> valueSerializer;

	/**
	 * Creates an index using the given store for storage purposes. All operations
	 * of this index will directly work on the store without any further
	 * synchronization.
	 */
	private UniformPathToValueIndex(IStore store, UniformPathSerializer keySerializer,
			ISerializer<T, byte[]> valueSerializer) {
		this.store = Objects.requireNonNull(store, "store");
		this.keySerializer = Objects.requireNonNull(keySerializer, "keySerializer");
		this.valueSerializer = Objects.requireNonNull(valueSerializer, "valueSerializer");
	}

	/** Creates a new index instance around the given store. */
	public static <T> UniformPathToValueIndex<T> of(IStore store, UniformPathSerializer keySerializer,
			ISerializer<T, byte[]> valueSerializer) {
		return new UniformPathToValueIndex<>(store, keySerializer, valueSerializer);
	}

	/** Returns the keySerializer used for this instance. */
	@VisibleForTesting
	UniformPathSerializer getKeySerializer() {
		return keySerializer;
	}

	/**
	 * Verifies that the {@link #keySerializer} supports prefix queries, throwing
	 * an appropriate exception if not.
	 */
	private void verifyPrefixQuerySupport() {
		if (!keySerializer.supportsPrefixQueries()) {
			throw new IllegalStateException("%s does not support prefix queries".formatted(keySerializer));
		}
	}

	/** Serializes all given keys, preserving the order of keys. */
	private List<byte[]> serializeKeys(Collection<UniformPath> keys) throws StorageException {
		List<byte[]> result = new ArrayList<>(keys.size());

		for (UniformPath key : keys) {
			Objects.requireNonNull(key, "key");

			result.add(keySerializer.serialize(key));
		}

		return result;
	}

	/** Deserializes all given values, preserving the order of values. */
	private List<@Nullable T> deserializeValues(List<byte @Nullable []> values) throws StorageException {
		List<@Nullable T> result = new ArrayList<>(values.size());

		for (byte @Nullable [] value : values) {
			if (value == null) {
				result.add(null);
				continue;
			}

			result.add(valueSerializer.deserialize(value));
		}

		return result;
	}

	/** Returns the value for the given path, if present. */
	public Optional<T> getValue(UniformPath path) throws StorageException {
		Objects.requireNonNull(path, "path");

		byte[] value = store.get(keySerializer.serialize(path));
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(valueSerializer.deserialize(value));
	}

	/**
	 * Returns the values for the given paths. For each given key which has no value
	 * in this index, the corresponding list entry will be null.
	 */
	public List<@Nullable T> getValues(Collection<UniformPath> paths) throws StorageException {
		Objects.requireNonNull(paths, "paths");

		List<byte @Nullable []> values = store.get(serializeKeys(paths));
		return deserializeValues(values);
	}

	/**
	 * Like {@link #getValues(Collection)} but returns a map of the found
	 * key-value-pairs instead of a list.
	 */
	public Map<UniformPath, T> getExistingValues(Collection<UniformPath> paths) throws StorageException {
		Map<UniformPath, T> result = new HashMap<>();
		for (Pair<UniformPath, @Nullable T> keyValue : CollectionUtils.zip(paths, getValues(paths))) {
			if (keyValue.getSecond() != null) {
				result.put(keyValue.getFirst(), keyValue.getSecond());
			}
		}
		return result;
	}

	/** Sets the value for the given key. */
	public void setValue(UniformPath path, T value) throws StorageException {
		Objects.requireNonNull(path, "path");
		Objects.requireNonNull(value, "value");

		store.put(keySerializer.serialize(path), valueSerializer.serialize(value));
	}

	/** Sets the values for all given keys. */
	public void setValues(PairList<UniformPath, T> keysAndValues) throws StorageException {
		PairList<byte[], byte[]> serializedKeysAndValues = new PairList<>(keysAndValues.size());

		for (Pair<UniformPath, T> keyAndValue : keysAndValues) {
			serializedKeysAndValues.add(keySerializer.serialize(keyAndValue.getFirst()),
					valueSerializer.serialize(keyAndValue.getSecond()));
		}

		store.put(serializedKeysAndValues);
	}

	/**
	 * Version of {@link #setValues(PairList)} taking a map of key values instead.
	 */
	public void setValues(Map<UniformPath, T> keysAndValues) throws StorageException {
		PairList<byte[], byte[]> serializedKeysAndValues = new PairList<>(keysAndValues.size());

		for (Map.Entry<UniformPath, T> keyAndValue : keysAndValues.entrySet()) {
			serializedKeysAndValues.add(keySerializer.serialize(keyAndValue.getKey()),
					valueSerializer.serialize(keyAndValue.getValue()));
		}

		store.put(serializedKeysAndValues);
	}

	/** Removes the value for the given key, if present. */
	public void removeValue(UniformPath path) throws StorageException {
		Objects.requireNonNull(path, "path");

		store.remove(keySerializer.serialize(path));
	}

	/** Removes the values for the given keys, if present. */
	public void removeValues(Collection<UniformPath> paths) throws StorageException {
		Objects.requireNonNull(paths, "paths");

		store.remove(serializeKeys(paths));
	}

	/**
	 * Removes all entries whose serialized key starts with the serialized form of
	 * the given path. This operation requires the {@link #keySerializer} to
	 * support prefix queries.
	 *
	 * Whether only paths below the given path or also paths merely sharing a
	 * string prefix with it are matched depends on
	 * {@link UniformPathSerializer#matchesIncompletePaths()}.
	 */
	public void removeEntriesStartingWith(UniformPath path) throws StorageException {
		Objects.requireNonNull(path, "path");
		verifyPrefixQuerySupport();

		store.removeByPrefix(keySerializer.serialize(path));
	}

	/**
	 * Removes all paths. This is more efficient than calling
	 * {@link #removeValues(Collection)} for all keys present in the index.
	 */
	public void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}

	/**
	 * Returns all keys present in the index. If many keys are present, provide a
	 * more specific prefix to limit the number of returned keys.
	 *
	 * Note that this is more efficient than calling {@link #getAllEntries()} as
	 * this index does not need to obtain the values (which might be large) from
	 * the underlying store.
	 */
	public Set<UniformPath> getAllKeys() throws StorageException {
		return getKeysStartingWith(new byte[0]);
	}

	/**
	 * Returns all keys present for the given path prefix.
	 *
	 * This operation requires the {@link #keySerializer} to support prefix queries.
	 *
	 * See {@link #removeEntriesStartingWith(UniformPath)} for a discussion of
	 * which paths are matched.
	 */
	public Set<UniformPath> getKeysStartingWith(UniformPath path) throws StorageException {
		Objects.requireNonNull(path, "path");
		verifyPrefixQuerySupport();

		return getKeysStartingWith(keySerializer.serialize(path));
	}

	/** Returns all keys starting with the given keyPrefix. */
	private Set<UniformPath> getKeysStartingWith(byte[] keyPrefix) throws StorageException {
		KeyDeserializingAndCollectingCallback callback = new KeyDeserializingAndCollectingCallback();

		store.scanKeys(keyPrefix, callback);

		return callback.getCollectedKeys();
	}

	/** Returns all entries present in the index. */
	public Map<UniformPath, T> getAllEntries() throws StorageException {
		return getEntriesStartingWith(new byte[0]);
	}

	/**
	 * Returns all entries present for the given path prefix.
	 *
	 * This operation requires the {@link #keySerializer} to support prefix queries.
	 *
	 * See {@link #removeEntriesStartingWith(UniformPath)} for a discussion of
	 * which paths are matched.
	 *
	 * This is more efficient than manually obtaining
	 * {@link #getKeysStartingWith(UniformPath)} and then looking up all keys using
	 * {@link #getValues(Collection)}, as the keys and values can already be
	 * deserialized while reading from the underlying store.
	 */
	public Map<UniformPath, T> getEntriesStartingWith(UniformPath path) throws StorageException {
		Objects.requireNonNull(path, "path");
		verifyPrefixQuerySupport();

		return getEntriesStartingWith(keySerializer.serialize(path));
	}

	/** Returns all entries starting with the given keyPrefix. */
	private Map<UniformPath, T> getEntriesStartingWith(byte[] keyPrefix) throws StorageException {
		KeyValueDeserializingAndCollectingCallback callback = new KeyValueDeserializingAndCollectingCallback();

		store.scan(keyPrefix, callback);

		return callback.getCollectedKeysAndValues();
	}

	/**
	 * Returns the subset of the given paths containing a value in the index. This
	 * is equivalent to calling {@link #getValues(Collection)} and removing all
	 * paths for which the returned list contains a null value.
	 */
	public Set<UniformPath> getContainedKeys(Collection<UniformPath> paths) throws StorageException {
		Objects.requireNonNull(paths, "paths");
		List<byte @Nullable []> values = store.get(serializeKeys(paths));

		Set<UniformPath> result = new HashSet<>();
		for (Pair<UniformPath, byte @Nullable []> uniformPathPair : CollectionUtils.zip(paths, values)) {
			if (uniformPathPair.getSecond() != null) {
				result.add(uniformPathPair.getFirst());
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "UniformPathValueIndex{" + "keySerializer=" + keySerializer + '}';
	}

	/** Base implementation for callbacks handling exceptions. */
	@ThreadSafe
	private static abstract class UnsynchronizedExceptionHandlingCallbackBase implements IKeyValueCallback {

		/**
		 * Atomic reference to an optional exception thrown during any callback. Once one
		 * callback has failed, the remaining callbacks (in other threads) check if an
		 * exception occurred and abort (doing nothing at all) then.
		 */
		private final AtomicReference<StorageException> exceptionHolder = new AtomicReference<>();

		@Override
		public final void callback(byte[] key, byte @Nullable [] value) {
			if (exceptionHolder.get() != null) {
				// Stop execution if a callback has already thrown an exception.
				return;
			}
			try {
				callbackWithException(key, value);
			} catch (StorageException e) {
				// stores the exception if no exception is present until now, but ignore all
				// other exceptions
				exceptionHolder.compareAndSet(null, e);
			}
		}

		protected abstract void callbackWithException(byte[] key, byte @Nullable [] value) throws StorageException;

		/**
		 * Checks whether an exception was caught by {@link #callback(byte[], byte[])}
		 * and throws it again if found.
		 */
		protected final void throwCaughtException() throws StorageException {
			StorageException exception = exceptionHolder.get();
			if (exception != null) {
				throw new StorageException(exception);
			}
		}
	}

	/** Simple callback deserializing keys to a collected set. */
	@ThreadSafe
	private final class KeyDeserializingAndCollectingCallback extends UnsynchronizedExceptionHandlingCallbackBase {

		private final Set<UniformPath> collectedKeys = ConcurrentHashMap.newKeySet();

		@Override
		protected void callbackWithException(byte[] key, byte @Nullable [] value) throws StorageException {
			collectedKeys.add(keySerializer.deserialize(key));
		}

		/** Returns the collected keys. */
		public Set<UniformPath> getCollectedKeys() throws StorageException {
			throwCaughtException();
			return collectedKeys;
		}
	}

	/** Callback collecting keys and values. */
	@ThreadSafe
	private final class KeyValueDeserializingAndCollectingCallback extends UnsynchronizedExceptionHandlingCallbackBase {

		private final ConcurrentMap<UniformPath, T> collectedKeysAndValues = new ConcurrentHashMap<>();

		@Override
		protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
			collectedKeysAndValues.put(keySerializer.deserialize(key),
					valueSerializer.deserialize(Objects.requireNonNull(value, "value")));
		}

		/** Returns the collected keys and values. */
		public Map<UniformPath, T> getCollectedKeysAndValues() throws StorageException {
			throwCaughtException();
			return collectedKeysAndValues;
		}
	}
}
