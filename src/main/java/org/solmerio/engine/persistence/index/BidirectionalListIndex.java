package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * An index with lists of keys and values. Maintains two internal indices for efficient queries of keys by
 * values or values by keys.
 */
public class BidirectionalListIndex<K extends Serializable & Comparable<K>, V extends Serializable & Comparable<V>>
		extends IndexBase
		implements IUtilityIndex {

	/** A sequential lock that this index grabs around potential writes for consistency. */
	private static final String LOCK_FOR_CONSISTENCY = "lockForConsistency";

	/** An index to query values from keys. */
	private final SimpleCrudIndex<K, ArrayList<V>> forwardIndex;

	/** Another index to query keys from values. */
	private final SimpleCrudIndex<V, ArrayList<K>> backwardIndex;

	/** The names of delegate stores (or delegate partitions from the perspective of this index). */
	private static final List<String> DELEGATE_INDEX_NAMES = List.of("f", "b");

	/** Creates a new bidirectional index in the passed {@code store}. */
	public BidirectionalListIndex(IStore store) {
		super(store, false);
		// The forward index stores the values for each key.
		forwardIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, DELEGATE_INDEX_NAMES.get(0)),
				ISerializer.forSerializable(), ISerializer.forSerializable());
		// The backward index stores the keys for each value.
		backwardIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, DELEGATE_INDEX_NAMES.get(1)),
				ISerializer.forSerializable(), ISerializer.forSerializable());
	}

	/**
	 * Allows range queries in the store for the delegate partitions of this index, so that all of its entries
	 * can be queried.
	 * <p>
	 * The scope is set minimal, meaning only this specific index is queryable within the store.
	 * </p>
	 */
	public static void configureStoreForAllEntriesQueries(StoreWithAbbreviationSupport store,
			String bidirectionalIndexName) {
		byte[] bidirectionalIndexNameStoragePrefix = DelegatingPartitionStore
				.buildStoragePathPrefix(bidirectionalIndexName);
		for (String nestedDelegateName : DELEGATE_INDEX_NAMES) {
			store.addAllowedRangeQueryPrefix(ByteArrayUtils.concat(bidirectionalIndexNameStoragePrefix,
					DelegatingPartitionStore.buildStoragePathPrefix(nestedDelegateName)));
		}
	}

	/**
	 * For each key in the {@code updatedEntries}, updates the given values stored for it. Deletes all values for
	 * all keys in the {@code removedKeys}.
	 * <p>
	 * The values for each key are completely overwritten by any passed values.
	 * </p>
	 * <p>
	 * There must be no overlap between {@code updatedEntries} and {@code removedKeys}.
	 * </p>
	 * <p>
	 * Important: To provide consistency, this method grabs a sequential lock of this store.
	 * </p>
	 */
	public void updateValues(Map<K, ArrayList<V>> updatedEntries, List<K> removedKeys)
			throws StorageException {
		// The disjointness check runs before the lock is taken, so invalid input fails without
		// waiting for or holding the lock.
		checkThatParametersAreDisjunct(updatedEntries, removedKeys);
		RunnableWithException<StorageException> updateValuesRunnable = () -> updateValuesInternal(
				updatedEntries, removedKeys);
		// Reading the current entries, computing the new slice and writing both indices happen
		// under one lock, so concurrent callers cannot interleave between the read and the writes.
		store.performWithLock(updateValuesRunnable, LOCK_FOR_CONSISTENCY);
	}

	/**
	 * For each key in the {@code updatedEntries}, updates the given values stored for it. Deletes all values for
	 * all keys in the {@code removedKeys}.
	 * <p>
	 * The values for each key are completely overwritten by any passed values.
	 * </p>
	 * <p>
	 * There must be no overlap between {@code updatedEntries} and {@code removedKeys}.
	 * </p>
	 * <p>
	 * Concurrency: This method is not safe to be performed concurrently since it contains a read-write-write
	 * race condition.
	 * </p>
	 */
	public void updateValuesInternal(Map<K, ArrayList<V>> updatedEntries, List<K> removedKeys)
			throws StorageException {
		// Checked again here because this method is public and can be called directly, bypassing
		// updateValues.
		checkThatParametersAreDisjunct(updatedEntries, removedKeys);
		// Example: key k1 stored [a, b] and is updated to [b, c]. The slice covers a, b and c. k1
		// is removed from a and b, then added to b and c, so a may end up with an empty list.
		Map<V, ArrayList<K>> updatedBackwardsSlice = computeUpdatedBackwardIndexSlice(updatedEntries, removedKeys);

		Map<V, ArrayList<K>> updatedBackwardsSliceWithoutEmptyLists = new HashMap<>();
		Set<V> deletesInBackwardIndex = new HashSet<>();
		for (Entry<V, ArrayList<K>> entry : updatedBackwardsSlice.entrySet()) {
			V value = entry.getKey();
			ArrayList<K> keys = entry.getValue();
			// Values left with no keys are deleted rather than stored as empty lists, so stored
			// lists are never empty.
			if (keys.isEmpty()) {
				// If no keys remain for that value, delete it in the backwards index.
				deletesInBackwardIndex.add(value);
			} else {
				updatedBackwardsSliceWithoutEmptyLists.put(value, keys);
			}
		}
		// Sorting the full slice also sorts the lists in the filtered map, since both maps hold
		// the same list instances.
		updatedBackwardsSlice.values().forEach(Collections::sort);
		backwardIndex.put(PairList.fromMap(updatedBackwardsSliceWithoutEmptyLists));
		backwardIndex.remove(deletesInBackwardIndex);

		// This sorts the caller's lists in place, so the passed map's values are reordered.
		updatedEntries.values().forEach(Collections::sort);
		forwardIndex.put(PairList.fromMap(updatedEntries));
		forwardIndex.remove(removedKeys);
	}

	/** @see #updateValues */
	private Map<V, ArrayList<K>> computeUpdatedBackwardIndexSlice(Map<K, ArrayList<V>> updatedEntries,
			List<K> removedKeys) throws StorageException {
		// The two sources are disjoint, so no key is fetched twice.
		List<K> changedKeys = new ArrayList<>(updatedEntries.keySet());
		changedKeys.addAll(removedKeys);
		// Keys that never had values are absent from this map, not mapped to an empty list.
		Map<K, ArrayList<V>> valuesPreviouslyAssociatedWithKeys = getForwardValuesByKeys(changedKeys);

		Set<V> relevantBackwardsValues = new HashSet<>();
		updatedEntries.values().stream().flatMap(Collection::stream).forEach(relevantBackwardsValues::add);
		valuesPreviouslyAssociatedWithKeys.values().stream().flatMap(Collection::stream)
				.forEach(relevantBackwardsValues::add);
		// Covers both new and previous values. New values without a backward entry are absent here
		// and are created via computeIfAbsent later.
		Map<V, ArrayList<K>> updatedBackwardsSlice = getBackwardKeysByValues(relevantBackwardsValues);

		// First remove changed keys from the backwards index and then add them anew. That way there cannot be
		// overlaps where, when changing the value of an entry, that entry is removed from the backwards index of
		// a value it has not been associated with previously and to which it is added anew.
		updateBackwardIndexSliceForChangedEntries(updatedEntries, valuesPreviouslyAssociatedWithKeys,
				updatedBackwardsSlice);
		// Runs after the changed entries. A removed key never appears in updatedEntries, so both
		// steps touch different keys.
		updateBackwardIndexSliceForDeletedKeys(removedKeys, valuesPreviouslyAssociatedWithKeys,
				updatedBackwardsSlice);
		return updatedBackwardsSlice;
	}

	/** @see #computeUpdatedBackwardIndexSlice(Map, List) */
	private static <K extends Serializable & Comparable<K>, V extends Serializable & Comparable<V>>
			void updateBackwardIndexSliceForChangedEntries(Map<K, ArrayList<V>> updatedEntries,
					Map<K, ArrayList<V>> valuesPreviouslyAssociatedWithKeys,
					Map<V, ArrayList<K>> updatedBackwardsSlice) {
		for (Entry<K, ArrayList<V>> entry : updatedEntries.entrySet()) {
			K updatedEntryKey = entry.getKey();
			ArrayList<V> updatedEntryValues = entry.getValue();

			ArrayList<V> valuesPreviouslyAssociatedWithKey = valuesPreviouslyAssociatedWithKeys.get(updatedEntryKey);
			if (valuesPreviouslyAssociatedWithKey != null) {
				for (V valuePreviouslyAssociatedWithKey : valuesPreviouslyAssociatedWithKey) {
					// Relies on every value listed in the forward index having an entry in the
					// backward index; otherwise this returns null.
					ArrayList<K> associatedKeys = updatedBackwardsSlice.get(valuePreviouslyAssociatedWithKey);
					// Removes only the first occurrence, one per occurrence in the previous value
					// list.
					associatedKeys.remove(updatedEntryKey);
				}
			}

			for (V newAssociatedValue : updatedEntryValues) {
				ArrayList<K> associatedKeys = updatedBackwardsSlice.computeIfAbsent(newAssociatedValue,
						v -> new ArrayList<>());
				associatedKeys.add(updatedEntryKey);
			}
		}
	}

	/** @see #computeUpdatedBackwardIndexSlice(Map, List) */
	private static <K extends Serializable & Comparable<K>, V extends Serializable & Comparable<V>>
			void updateBackwardIndexSliceForDeletedKeys(List<K> removedKeys,
					Map<K, ArrayList<V>> valuesPreviouslyAssociatedWithKeys,
					Map<V, ArrayList<K>> updatedBackwardsSlice) {
		for (K removedKey : removedKeys) {
			ArrayList<V> valuesPreviouslyAssociatedWithKey = valuesPreviouslyAssociatedWithKeys.get(removedKey);
			// Removing a key with no stored values leaves the backward index unchanged.
			if (valuesPreviouslyAssociatedWithKey == null) {
				// This case must be possible, since the user might pass a key whose values have not been set before.
				continue;
			}
			for (V valuePreviouslyAssociatedWithKey : valuesPreviouslyAssociatedWithKey) {
				ArrayList<K> associatedKeys = updatedBackwardsSlice.get(valuePreviouslyAssociatedWithKey);
				associatedKeys.remove(removedKey);
			}
		}
	}

	/** @see #updateValues */
	private static <K extends Serializable & Comparable<K>, V extends Serializable & Comparable<V>>
			void checkThatParametersAreDisjunct(Map<K, ArrayList<V>> updatedEntries, List<K> removedKeys) {
		for (K removedKey : removedKeys) {
			if (updatedEntries.containsKey(removedKey)) {
				throw new IllegalArgumentException(
						"Key " + removedKey + " is also contained in updated entries (with value "
								+ updatedEntries.get(removedKey) + ")");
			}
		}
	}

	/**
	 * Removes specified values from the index and all of their associated keys, if they have no other associated
	 * values.
	 * <p>
	 * Concurrency: This method is not safe to be performed concurrently since it contains a read-write-write
	 * race condition.
	 * </p>
	 */
	public void removeValues(List<V> valuesToBeRemoved) throws StorageException {
		// Query the resp. keys for each value to be removed.
		List<@Nullable ArrayList<K>> associatedKeys = new ArrayList<>(backwardIndex.get(valuesToBeRemoved));
		// All associated keys may be affected by the removal of some values. Therefore, build up a set of them to
		// update, query their values and then update the queried values.
		Set<K> keysToUpdate = new HashSet<>();
		// Iterate over the values and keys that should be removed together. Collect the associated keys and remove
		// values that do not have any.
		for (int i = 0; i < valuesToBeRemoved.size(); i++) {
			@Nullable
			ArrayList<K> previouslyAssociatedKeys = associatedKeys.get(i);
			// A null entry means the value has no backward entry, so there is nothing to update
			// for it.
			if (previouslyAssociatedKeys == null) {
				// Remove the values that do not have keys from the list of values to be removed and decrease
				// the index holding the position where the current deletion takes place.
				valuesToBeRemoved.remove(i);
				// Both lists are shrunk together so that position i keeps referring to the same
				// value in each. The caller's list is modified, so it must be mutable.
				associatedKeys.remove(i);
				// Steps back so the element shifted into position i is not skipped.
				i--;
			} else {
				keysToUpdate.addAll(previouslyAssociatedKeys);
			}
		}
		// Query the forward index and build up a slice that consists of all entries that need to be changed.
		Map<K, ArrayList<V>> forwardIndexSlice = getForwardValuesByKeys(new ArrayList<>(keysToUpdate));
		// Remove each value to be removed from the slice of the forward index and remember all keys that had only
		// one remaining value which is set to be removed.
		Set<K> keysToRemove = new HashSet<>();
		// After the first loop every remaining entry of associatedKeys is non-null and aligned
		// with valuesToBeRemoved.
		for (int i = 0; i < valuesToBeRemoved.size(); i++) {
			V valueToBeRemoved = valuesToBeRemoved.get(i);
			@Nullable
			ArrayList<K> previouslyAssociatedKeys = associatedKeys.get(i);
			for (K previouslyAssociatedKey : previouslyAssociatedKeys) {
				// Relies on each key listed in the backward index having a forward entry.
				ArrayList<V> values = forwardIndexSlice.get(previouslyAssociatedKey);
				values.remove(valueToBeRemoved);
				// A key that loses its last value is deleted instead of being stored with an empty
				// list.
				if (values.isEmpty()) {
					forwardIndexSlice.remove(previouslyAssociatedKey);
					keysToRemove.add(previouslyAssociatedKey);
				}
			}
		}
		// Finally update the forward slice and delete the remaining keys that are associated with no values anymore.
		forwardIndex.put(PairList.fromMap(forwardIndexSlice));
		// Keys in keysToRemove were taken out of the slice above, so no key is both written and
		// removed.
		forwardIndex.remove(keysToRemove);
		// Remove all values from the backward index.
		backwardIndex.remove(valuesToBeRemoved);
	}

	/** Queries all keys that contain values that are stored for any keys in the {@code keys}. */
	public Set<K> getKeysThatShareValuesWith(List<K> keys) throws StorageException {
		Set<V> relevantValues = new HashSet<>();
		// Keys without any stored values yield null and are skipped.
		forwardIndex.get(keys).stream().filter(Objects::nonNull).forEach(relevantValues::addAll);
		Set<K> associatedKeys = new HashSet<>();
		// The result also contains the queried keys themselves whenever they have at least one
		// value.
		backwardIndex.get(relevantValues).forEach(associatedKeys::addAll);
		return associatedKeys;
	}

	/** Retrieves all values for the given {@code keys}. */
	public List<ArrayList<V>> getValuesForKeys(List<K> keys) throws StorageException {
		// The result is aligned by position with keys; keys without an entry yield null.
		return forwardIndex.get(keys);
	}

	/** Retrieves all keys for the given {@code values}. */
	public List<@Nullable ArrayList<K>> getKeysForValues(List<V> values) throws StorageException {
		return backwardIndex.get(values);
	}

	/** Returns all entries with keys as keys and the resp. values as values of the map. */
	public Map<K, ArrayList<V>> getAllForwardEntries() throws StorageException {
		// Reads every entry of the forward partition; configureStoreForAllEntriesQueries lets the
		// store allow this.
		return forwardIndex.getEntries().toMap();
	}

	/** Returns all entries with values as keys and the resp. keys as values of the map. */
	public Map<V, ArrayList<K>> getAllBackwardEntries() throws StorageException {
		return backwardIndex.getEntries().toMap();
	}

	/** Returns a map from all requested keys to the keys' values in the forward index. */
	private Map<K, ArrayList<V>> getForwardValuesByKeys(List<K> keys) throws StorageException {
		List<ArrayList<V>> values = forwardIndex.get(keys);
		// Relies on the result of get being aligned by position with keys. Keys without a stored
		// entry are left out, so the map may be smaller than keys.
		Map<K, ArrayList<V>> result = new HashMap<>(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			if (values.get(i) != null) {
				result.put(keys.get(i), values.get(i));
			}
		}
		return result;
	}

	/** Returns a map from all requested values to their keys in the backward index. */
	private Map<V, ArrayList<K>> getBackwardKeysByValues(Collection<V> values) throws StorageException {
		// Copied into a List because the lookup below pairs results with inputs by position.
		return getBackwardKeysByValues(new ArrayList<>(values));
	}

	/** Returns a map from all requested values to their keys in the backward index. */
	private Map<V, ArrayList<K>> getBackwardKeysByValues(List<V> values) throws StorageException {
		List<ArrayList<K>> keys = backwardIndex.get(values);
		Map<V, ArrayList<K>> result = new HashMap<>(values.size());
		for (int i = 0; i < values.size(); i++) {
			if (keys.get(i) != null) {
				result.put(values.get(i), keys.get(i));
			}
		}
		return result;
	}
}
