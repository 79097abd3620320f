package com.melnevo.core.analysis;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Represents changes to an index by listing added/changed keys and deleted keys.
 * This is similar to a commit in version control systems.
 *
 * <p>Instances of this class are immutable.</p>
 *
 * @param <T> The type to use for representing index keys.
 */
@IndexValueClass
public sealed class IndexDelta<T extends Serializable> implements IIndexDelta permits KeyDelta {

	/** SolmeRio serialization version. */
	private static final long serialVersionUID = 1L;

	/**
	 * Added and changed keys. Internally sorted if a comparator is provided.
	 */
	private final UnmodifiableList<T> addedOrChanged;

	/**
	 * Deleted keys, internally sorted if a comparator is provided.
	 */
	private final UnmodifiableList<T> deleted;

	/** {@link Comparator} to use to produce sorted lists. */
	private final transient @Nullable Comparator<T> comparator;

	/**
	 * Creates a new delta with the given keys.
	 *
	 * @param addedOrChanged The updated keys.
	 * @param deleted        The deleted keys.
	 */
	public IndexDelta(Collection<? extends T> addedOrChanged, Collection<? extends T> deleted) {
		this(addedOrChanged, deleted, null);
	}

	/**
	 * Creates a new delta with the given keys and ordering of the values.
	 *
	 * @param addedOrChanged The updated keys.
	 * @param deleted        The deleted keys.
	 * @param comparator     the comparator to use for the sorting of the internal lists of updated and deleted keys.
	 */
	public IndexDelta(Collection<? extends T> addedOrChanged, Collection<? extends T> deleted, @Nullable Comparator<? super T> comparator) {
		// Each list is copied, so later changes to the caller's collections do not reach this
		// delta. Duplicates are kept.
		this.addedOrChanged = sorted(addedOrChanged, comparator);
		this.deleted = sorted(deleted, comparator);
		// This cast is unchecked. Because the field is transient, it is null after
		// deserialization, so split and combine on such an instance produce unsorted lists unless
		// create supplies its own order.
		this.comparator = (Comparator<T>) comparator;
	}

	/**
	 * Creates an empty {@link IndexDelta} of the given generic type.
	 * It is very important to note that using this method means that we have lost all nullness information about
	 * the type parameters {@code T} of the {@link IndexDelta}. This is because there is currently no way to move Java
	 * from seeing {@code T} as being only extending {@link Object} to seeing {@code T} as {@code T & @Nullable}.
	 * Therefore, we use a {@link SuppressWarnings} annotation to suppress the resulting static analysis error.
	 */
	@SuppressWarnings("NullAway")
	public static <T extends Serializable> IndexDelta<T> empty() {
		// Returns a new instance on every call.
		return new IndexDelta<>(Collections.emptyList(), Collections.emptyList());
	}

	/**
	 * Sorts a list of a given type, using the provided comparator if not null.
	 *
	 * @param deltaEntries The entries to sort.
	 * @param comparator   {@link Comparator} to use for sorting, {@code null} to disable sorting.
	 * @return a new {@link UnmodifiableList} which contains the sorted entries or the same entries in the same order
	 * if sorting is disabled.
	 */
	private static <T> UnmodifiableList<T> sorted(Collection<? extends T> deltaEntries, @Nullable Comparator<? super T> comparator) {
		List<T> result = new ArrayList<>(deltaEntries);
		if (comparator != null) {
			// List.sort is stable, so equal keys keep their input order. Without a comparator the
			// input order stays as it is, for example HashSet iteration order after combine.
			result.sort(comparator);
		}
		return CollectionUtils.asUnmodifiable(result);
	}

	/** Returns the updated keys. */
	public UnmodifiableList<T> getAddedOrChangedKeys() {
		return addedOrChanged;
	}

	/** Returns the deleted keys. */
	public UnmodifiableList<T> getDeletedKeys() {
		return deleted;
	}

	@Override
	public boolean isEmpty() {
		return addedOrChanged.isEmpty() && deleted.isEmpty();
	}

	@Override
	public int size() {
		// Duplicates and keys present in both lists are counted each time. For example, added [a,
		// b] and deleted [a] gives 3.
		return addedOrChanged.size() + deleted.size();
	}

	@Override
	public List<? extends IndexDelta<T>> split(int maxDeltaSize) {
		// Returns this instance itself, so an empty delta yields a one-element list. Otherwise
		// maxDeltaSize must be positive, because Lists.partition rejects sizes below 1.
		if (size() <= maxDeltaSize) {
			return Collections.singletonList(this);
		}

		List<IndexDelta<T>> result = new ArrayList<>();

		// Added and deleted keys never share a chunk. For example, 5 added, 3 deleted and
		// maxDeltaSize 4 give chunks of 4 added, 1 added and 3 deleted.
		if (!addedOrChanged.isEmpty()) {
			for (Collection<T> sublist : Lists.partition(addedOrChanged, maxDeltaSize)) {
				result.add(createNewInstance(sublist, Collections.emptyList()));
			}
		}
		if (!deleted.isEmpty()) {
			for (Collection<T> sublist : Lists.partition(deleted, maxDeltaSize)) {
				result.add(createNewInstance(Collections.emptyList(), sublist));
			}
		}

		return result;
	}

	@Override
	public IndexDelta<T> combine(IIndexDelta delta) {
		// Requires an exact class match, so an IndexDelta and a KeyDelta cannot be combined even
		// though one extends the other.
		if (!getClass().equals(delta.getClass())) {
			throw new IllegalArgumentException("Expected delta of type %s but was %s".formatted(getClass(),
					delta.getClass()));
		}
		// Sets drop duplicates and lose the order, which is restored only if a comparator is
		// present.
		Set<T> addedOrChanged = new HashSet<>(this.addedOrChanged);
		Set<T> deleted = new HashSet<>(this.deleted);

		// Safe, as the class is the same.
		IndexDelta<T> typedDelta = (IndexDelta<T>) delta;

		addedOrChanged.addAll(typedDelta.addedOrChanged);
		deleted.addAll(typedDelta.deleted);

		// Each element should be deleted or updated. The update takes precedence over the deletion.
		deleted.removeAll(addedOrChanged);

		return createNewInstance(addedOrChanged, deleted);
	}

	@Override
	public IndexDelta<String> asLogDelta() {
		// Passing no comparator keeps keys in their current order, and the result is always a
		// plain IndexDelta.
		return map(String::valueOf, null);
	}

	/**
	 * Convert all keys in this delta into other serializable objects given as comparable. The mapping
	 * must retain distinctness of keys, i.e., it must not map two different objects to the same
	 * element in the new type.
	 */
	public <S extends Serializable> IndexDelta<S> map(Function<? super T, ? extends S> mapper, @Nullable Comparator<? super S> comparator) {
		return new IndexDelta<>(addedOrChanged.stream().map(mapper).toList(),
				deleted.stream().map(mapper).toList(),
				comparator);
	}

	/**
	 * Creates a new Instance of {@link IndexDelta} whose type is the same as this instance.
	 * The new instance is retrieved using {@link #create(Collection, Collection, Comparator)}.
	 */
	private IndexDelta<T> createNewInstance(Collection<T> addedOrChanged, Collection<T> deleted) {
		IndexDelta<T> result = create(addedOrChanged, deleted, comparator);
		// A subclass that does not override create would get a plain IndexDelta back. The casts in
		// KeyDelta.split and KeyDelta.combine rely on this check.
		CCSMAssert.isTrue(getClass().equals(result.getClass()),
				() -> "'create' did not return an instance of this class %s, but of %s".formatted(getClass(), result.getClass()));
		return result;
	}

	/**
	 * Creates the actual {@link IndexDelta} instance for a certain type {@code T}. We require that each implementing
	 * class of {@link IndexDelta} has an own implementation of this method {@code create} such that the concrete {@link #IndexDelta(Collection, Collection, Comparator)}
	 * can be called.
	 * If for example ISubclass would be an implementing class of {@link IndexDelta}
	 * that has to store {@link StorageKey}s in the {@link IndexDelta#addedOrChanged} list of its instances,
	 * then there should be an own implementation of the method {@link #create(Collection, Collection, Comparator)} inside {@code ISubclass}
	 * like the following:
	 * <pre><blockquote><p>
	 * {@code @Override} <br>
	 * protected ISubclass create(Collection<StorageKey> addedOrChanged, Collection<StorageKey> deleted, {@code @Nullable} Comparator<StorageKey> comparator) {<br>
	 *     &nbsp;&nbsp;&nbsp;&nbsp;return new ISubclass(addedOrChanged, deleted);<br>
	 * }
	 * </p></blockquote></pre>
	 */
	protected IndexDelta<T> create(Collection<T> addedOrChanged, Collection<T> deleted, @Nullable Comparator<T> comparator) {
		return new IndexDelta<>(addedOrChanged, deleted, comparator);
	}

	@Override
	public String toString() {
		return "added/changed: " + addedOrChanged + ", deleted: " + deleted;
	}
}
