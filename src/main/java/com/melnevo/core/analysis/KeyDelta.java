package com.melnevo.core.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A delta between multiple storage keys.
 *
 * <p>Instances of this class are immutable.
 */
@IndexValueClass
public final class KeyDelta extends IndexDelta<StorageKey> {

	/** SolmeRio serialization version. */
	private static final long serialVersionUID = 1L;

	/** The shared empty delta. */
	private static final KeyDelta EMPTY = new KeyDelta(Collections.emptyList(), Collections.emptyList());

	/** Creates a new delta. */
	public KeyDelta(Collection<StorageKey> addedOrChanged, Collection<StorageKey> deleted) {
		// The order is fixed to natural order. Because create rebuilds through this constructor,
		// split and combine results stay sorted even after deserialization drops the comparator.
		super(addedOrChanged, deleted, Comparator.naturalOrder());
	}

	/** See {@link IIndexDelta#empty(Class)} */
	public static KeyDelta empty() {
		return EMPTY;
	}

	/**
	 * Combines an arbitrary amount of KeyDeltas into one, reduces them to a single result, using
	 * {@link #combine(IIndexDelta)}.
	 */
	public static KeyDelta combineDeltas(Collection<KeyDelta> deltas) {
		// Starting from EMPTY, an empty collection yields EMPTY instead of throwing as
		// IIndexDelta.combineAll does. An update wins over a deletion in either order.
		return deltas.stream().reduce(EMPTY, KeyDelta::combine);
	}

	/** Aggregates the values of a collection of {@link KeyDelta}s. */
	public static KeyDelta aggregateDeltas(Collection<KeyDelta> deltas) {
		// Unlike combineDeltas, order matters here and a later delta overrides an earlier one. For
		// example, if the first delta adds k and the second deletes k, k ends up deleted, while
		// combineDeltas would keep k as added.
		HashSet<StorageKey> aggregatedAddedOrChanged = new HashSet<>();
		HashSet<StorageKey> aggregatedDeleted = new HashSet<>();
		for (KeyDelta keyDelta : deltas) {
			CollectionUtils.removeAll(aggregatedAddedOrChanged, keyDelta.getDeletedKeys());
			CollectionUtils.removeAll(aggregatedDeleted, keyDelta.getAddedOrChangedKeys());
			aggregatedAddedOrChanged.addAll(keyDelta.getAddedOrChangedKeys());
			aggregatedDeleted.addAll(keyDelta.getDeletedKeys());
		}
		return new KeyDelta(aggregatedAddedOrChanged, aggregatedDeleted);
	}

	/** Gets the added or changed keys encoded as bytes. */
	public List<byte[]> getAddedOrChangedKeysAsBytes() {
		return CollectionUtils.map(getAddedOrChangedKeys(), StorageKey::getKey);
	}

	/** Gets the added or changed keys in the delta as strings. */
	public List<String> getAddedOrChangedKeysAsStrings() {
		return asStrings(getAddedOrChangedKeys());
	}

	/** Gets the deleted keys encoded as bytes. */
	public List<byte[]> getDeletedKeysAsBytes() {
		return CollectionUtils.map(getDeletedKeys(), StorageKey::getKey);
	}

	/** Gets the deleted keys in the delta as strings. */
	public List<String> getDeletedKeysAsStrings() {
		return asStrings(getDeletedKeys());
	}

	/** Gets all keys as strings, i.e., both added/changed as well as deleted keys. */
	public List<String> getAllKeysAsStrings() {
		// A key present in both lists appears only once.
		return new ArrayList<>(CollectionUtils.unionSet(getAddedOrChangedKeysAsStrings(), getDeletedKeysAsStrings()));
	}

	/** Converts a list of {@link StorageKey}s to a list of {@link String}s. */
	private static List<String> asStrings(List<StorageKey> storageKeys) {
		return CollectionUtils.map(storageKeys, StorageKey::getAsString);
	}

	/**
	 * Creates a {@link KeyDelta} from a list of string representations of the affected
	 * {@link StorageKey}s.
	 */
	public static KeyDelta fromStrings(Collection<String> addedOrChanged, Collection<String> deleted) {
		return new KeyDelta(convertToStorageKeys(addedOrChanged), convertToStorageKeys(deleted));
	}

	/** Converts a list of strings into a list of {@link StorageKey}s. */
	private static Collection<StorageKey> convertToStorageKeys(Collection<String> paths) {
		Collection<StorageKey> storageKeys = new ArrayList<>();
		for (String path : paths) {
			storageKeys.add(new StorageKey(path));
		}
		return storageKeys;
	}

	@Override
	public List<KeyDelta> split(int maxDeltaSize) {
		// The cast holds because create always returns a KeyDelta and the unsplit case returns
		// this.
		return (List<KeyDelta>) super.split(maxDeltaSize);
	}

	@Override
	public KeyDelta combine(IIndexDelta delta) {
		return (KeyDelta) super.combine(delta);
	}

	@Override
	protected IndexDelta<StorageKey> create(Collection<StorageKey> addedOrChanged, Collection<StorageKey> deleted,
			@Nullable Comparator<StorageKey> comparator) {
		// The comparator argument is ignored, since the constructor always uses natural order.
		return new KeyDelta(addedOrChanged, deleted);
	}
}
