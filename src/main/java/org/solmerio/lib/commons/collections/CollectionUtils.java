package org.solmerio.lib.commons.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Static helpers for collections. Methods that compute a new collection return a new, changeable
 * one unless their name or return type says otherwise.
 */
public final class CollectionUtils {

	/** The shared empty list returned by {@link #emptyList()}. */
	private static final UnmodifiableList<?> EMPTY_LIST = new UnmodifiableList<>(Collections.emptyList());

	/** Not instantiable. */
	private CollectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns an empty list that cannot be changed. */
	@SuppressWarnings("unchecked")
	public static <T> UnmodifiableList<T> emptyList() {
		return (UnmodifiableList<T>) EMPTY_LIST;
	}

	/** Returns a read-only view of the list. */
	public static <T> UnmodifiableList<T> asUnmodifiable(List<? extends T> list) {
		return new UnmodifiableList<>(list);
	}

	/** Returns a read-only view of the set. */
	public static <T> UnmodifiableSet<T> asUnmodifiable(Set<? extends T> set) {
		return new UnmodifiableSet<>(set);
	}

	/** Returns a read-only view of the map. */
	public static <K, V> UnmodifiableMap<K, V> asUnmodifiable(Map<? extends K, ? extends V> map) {
		return new UnmodifiableMap<>(map);
	}

	/** Returns a new hash set of the given elements. */
	@SafeVarargs
	public static <T> HashSet<T> asHashSet(T... elements) {
		return new HashSet<>(Arrays.asList(elements));
	}

	/** Returns a hash set of the given elements that cannot be changed. */
	@SafeVarargs
	public static <T> UnmodifiableSet<T> asUnmodifiableHashSet(T... elements) {
		return new UnmodifiableSet<>(asHashSet(elements));
	}

	/**
	 * Returns a new map of the given key-value pairs, iterated in the given order. A key given more
	 * than once maps to its last value.
	 */
	@SafeVarargs
	public static <K, V> Map<K, V> asMap(ImmutablePair<K, V>... pairs) {
		Map<K, V> result = new LinkedHashMap<>();
		for (ImmutablePair<K, V> pair : pairs) {
			result.put(pair.getFirst(), pair.getSecond());
		}
		return result;
	}

	/** Returns whether the collection is <code>null</code> or empty. */
	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** Returns whether all elements (trivially true for none) fulfill the predicate. */
	public static <T> boolean allMatch(Collection<T> collection, Predicate<? super T> predicate) {
		for (T element : collection) {
			if (!predicate.test(element)) {
				return false;
			}
		}
		return true;
	}

	/** Returns a new list of the elements that fulfill the predicate, in iteration order. */
	public static <T> List<T> filter(Collection<T> collection, Predicate<? super T> predicate) {
		List<T> result = new ArrayList<>();
		for (T element : collection) {
			if (predicate.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns a new list of the mapped elements, in iteration order. */
	public static <S, T> List<T> map(Collection<S> collection, Function<? super S, ? extends T> mapper) {
		List<T> result = new ArrayList<>(collection.size());
		for (S element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/**
	 * Returns a new map with the mapped keys and values of the given map. Keys that map to the same
	 * new key keep the value mapped last.
	 */
	public static <K1, V1, K2, V2> Map<K2, V2> map(Map<K1, V1> map, Function<? super K1, ? extends K2> keyMapper,
			Function<? super V1, ? extends V2> valueMapper) {
		Map<K2, V2> result = new HashMap<>();
		map.forEach((key, value) -> result.put(keyMapper.apply(key), valueMapper.apply(value)));
		return result;
	}

	/** Returns a new list of the mapped elements that fulfill the predicate before mapping. */
	public static <S, T> List<T> filterAndMap(Collection<S> collection, Predicate<? super S> predicate,
			Function<? super S, ? extends T> mapper) {
		List<T> result = new ArrayList<>();
		for (S element : collection) {
			if (predicate.test(element)) {
				result.add(mapper.apply(element));
			}
		}
		return result;
	}

	/** Returns a new list of the elements in their natural order. */
	public static <T extends Comparable<? super T>> List<T> sort(Collection<T> collection) {
		List<T> result = new ArrayList<>(collection);
		Collections.sort(result);
		return result;
	}

	/** Returns a collector that collects stream elements into a new {@link ArrayList}. */
	public static <T> Collector<T, ?, ArrayList<T>> toArrayList() {
		return Collectors.toCollection(ArrayList::new);
	}

	/** Returns the last element of the list, which must not be empty. */
	public static <T> T getLast(List<T> list) {
		return list.get(list.size() - 1);
	}

	/** Returns some element of the collection, which must not be empty. */
	public static <T> T getAny(Collection<T> collection) {
		CCSMAssert.isNotEmpty(collection, "Collection must not be empty");
		return collection.iterator().next();
	}

	/**
	 * Removes all given elements from the target collection. Unlike
	 * {@link Collection#removeAll(Collection)}, this removes each element on its own, which stays
	 * fast for a hash set target however large the removed collection is.
	 */
	public static <T> void removeAll(Collection<T> target, Collection<?> elementsToRemove) {
		for (Object element : elementsToRemove) {
			target.remove(element);
		}
	}

	/** Returns a new set of the elements that are in both collections. */
	public static <T> HashSet<T> intersectionSet(Collection<T> collection1, Collection<?> collection2) {
		HashSet<T> result = new HashSet<>(collection1);
		result.retainAll(collection2 instanceof Set<?> ? collection2 : new HashSet<>(collection2));
		return result;
	}

	/** Returns a new set of the elements that are in any of the collections. */
	public static <T> HashSet<T> unionSet(Collection<? extends T> collection1, Collection<? extends T> collection2) {
		HashSet<T> result = new HashSet<>(collection1);
		result.addAll(collection2);
		return result;
	}

	/** Returns a new set of the elements of the first collection that are not in the second. */
	public static <T> HashSet<T> differenceSet(Collection<T> collection1, Collection<?> collection2) {
		HashSet<T> result = new HashSet<>(collection1);
		removeAll(result, collection2);
		return result;
	}

	/**
	 * Returns a new set of the elements of the first collection that are not in the second; the
	 * given collections stay unchanged.
	 */
	public static <T> Set<T> subtract(Collection<T> collection1, Collection<?> collection2) {
		return differenceSet(collection1, collection2);
	}

	/**
	 * Returns a comparator for pairs that compares the first values and, for equal first values,
	 * the second values, both in their natural order.
	 */
	public static <S extends Comparable<? super S>, T extends Comparable<? super T>> Comparator<ImmutablePair<S, T>> getPairComparator() {
		return Comparator.<ImmutablePair<S, T>, S> comparing(ImmutablePair::getFirst)
				.thenComparing(ImmutablePair::getSecond);
	}

	/**
	 * Returns a new list that pairs the elements of both collections by position. Both collections
	 * must have the same size.
	 */
	public static <S, T> List<Pair<S, T>> zip(Collection<? extends S> collection1, Collection<? extends T> collection2) {
		CCSMAssert.isTrue(collection1.size() == collection2.size(), "Zipped collections must have the same size");
		List<Pair<S, T>> result = new ArrayList<>(collection1.size());
		Iterator<? extends T> iterator2 = collection2.iterator();
		for (S element1 : collection1) {
			result.add(new Pair<>(element1, iterator2.next()));
		}
		return result;
	}

	/**
	 * Returns a new map from each element of the key collection to the element at the same position
	 * of the value collection. Both collections must have the same size; a key given more than once
	 * maps to its last value.
	 */
	public static <K, V> Map<K, V> zipAsMap(Collection<? extends K> keys, Collection<? extends V> values) {
		Map<K, V> result = new HashMap<>();
		for (Pair<K, V> pair : CollectionUtils.<K, V> zip(keys, values)) {
			result.put(pair.getFirst(), pair.getSecond());
		}
		return result;
	}

	/**
	 * Performs the action for the elements at the same position of both collections, in order. Both
	 * collections must have the same size. An exception thrown by the action ends the iteration.
	 */
	public static <S, T, E extends Exception> void forEachWithException(Collection<S> collection1,
			Collection<T> collection2, BiConsumerWithException<? super S, ? super T, E> action) throws E {
		CCSMAssert.isTrue(collection1.size() == collection2.size(), "Collections must have the same size");
		Iterator<T> iterator2 = collection2.iterator();
		for (S element1 : collection1) {
			action.accept(element1, iterator2.next());
		}
	}
}
