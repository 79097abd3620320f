package org.solmerio.lib.commons.collections;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Tests {@link PairList} and {@link ListMap}. */
class PairListAndListMapTest {

	/** Pairs keep their positions for index access, iteration, callbacks and the extracted lists. */
	@Test
	void pairListKeepsPairsInOrder() {
		PairList<String, Integer> pairs = new PairList<>();
		pairs.add("a", 1);
		pairs.add("b", 2);
		pairs.add("a", 3);

		assertThat(pairs.size()).isEqualTo(3);
		assertThat(pairs.getFirst(2)).isEqualTo("a");
		assertThat(pairs.getSecond(1)).isEqualTo(2);
		assertThat(pairs).containsExactly(Pair.createPair("a", 1), Pair.createPair("b", 2), Pair.createPair("a", 3));
		List<String> visited = new ArrayList<>();
		pairs.forEach((first, second) -> visited.add(first + second));
		assertThat(visited).containsExactly("a1", "b2", "a3");

		// The extracted lists are copies: changing them leaves the pair list as it is.
		List<String> firstList = pairs.getFirstList();
		List<Integer> secondList = pairs.getSecondList();
		assertThat(firstList).containsExactly("a", "b", "a");
		assertThat(secondList).containsExactly(1, 2, 3);
		firstList.clear();
		assertThat(pairs.getFirstList()).hasSize(3);
	}

	/** Lookup by first value finds the first occurrence; a map keeps the last one. */
	@Test
	void pairListLookupAndConversionToMap() {
		PairList<String, Integer> pairs = PairList.zip(List.of("a", "b", "a"), List.of(1, 2, 3));

		assertThat(pairs.indexOfFirst("a")).contains(0);
		assertThat(pairs.indexOfFirst("c")).isEmpty();
		assertThat(pairs.toMap()).containsExactlyInAnyOrderEntriesOf(Map.of("a", 3, "b", 2));
		assertThat(PairList.emptyPairList().isEmpty()).isTrue();
	}

	/** Creating from a map keeps the map's order; zipping requires equally long lists. */
	@Test
	void pairListCreation() {
		Map<String, Integer> map = new LinkedHashMap<>();
		map.put("y", 2);
		map.put("x", 1);
		PairList<String, Integer> fromMap = PairList.fromMap(map);
		assertThat(fromMap.getFirstList()).containsExactly("y", "x");
		assertThat(fromMap.getSecondList()).containsExactly(2, 1);

		PairList<String, Integer> zipped = PairList.zip(List.of("a", "b"), List.of(1, 2));
		assertThat(zipped.getFirst(1)).isEqualTo("b");
		assertThat(zipped.getSecond(1)).isEqualTo(2);
		assertThatThrownBy(() -> PairList.zip(List.of("a"), List.of(1, 2))).isInstanceOf(AssertionError.class);
	}

	/** Values collect per key in insertion order; unknown keys have no collection. */
	@Test
	void listMapCollectsValuesPerKey() {
		ListMap<String, String> listMap = ListMap.of("k", "1");
		listMap.add("j", "2");
		listMap.add("k", "1");

		assertThat(listMap.getCollection("k")).containsExactly("1", "1");
		assertThat(listMap.getCollection("j")).containsExactly("2");
		assertThat(listMap.getCollection("unknown")).isNull();
		assertThat(listMap).extracting(Map.Entry::getKey).containsExactly("k", "j");

		ListMap<String, String> options = ListMap.fromNonEmptyPairs(Pair.createPair("a", "x"),
				Pair.createPair("b", ""), Pair.createPair("c", null), Pair.createPair("a", "y"));
		assertThat(options).extracting(Map.Entry::getKey).containsExactly("a");
		assertThat(options.getCollection("a")).containsExactly("x", "y");
	}

	/** Merging appends the other map's values to existing keys and adds new keys. */
	@Test
	void listMapMerging() {
		ListMap<String, Integer> target = ListMap.of("a", 1);
		ListMap<String, Integer> other = ListMap.of("a", 2);
		other.add("b", 3);

		target.addAll(other);

		assertThat(target.getCollection("a")).containsExactly(1, 2);
		assertThat(target.getCollection("b")).containsExactly(3);
		assertThat(other.getCollection("a")).containsExactly(2);
	}
}
