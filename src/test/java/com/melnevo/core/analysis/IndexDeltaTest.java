/*
 * Exercises the index delta types through their combining, aggregating, splitting and empty-delta
 * operations. The types are IndexDelta over string keys, KeyDelta built from strings, and
 * TestExecutionIndexDelta over PartitionAndPath entries. Each test builds small deltas by hand and
 * checks which keys end up added or changed and which end up deleted.
 */
package com.melnevo.core.analysis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import com.melnevo.index.tests.TestExecutionIndexDelta;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.index.PartitionAndPath;

/** Tests how index deltas combine, aggregate and split. */
class IndexDeltaTest {

	/** Combining keeps an update over a deletion, in either order, and needs deltas of the same class. */
	@Test
	void combination() {
		// first adds a and b and deletes c; second adds c and deletes a and d.
		IndexDelta<String> first = new IndexDelta<>(List.of("a", "b"), List.of("c"));
		IndexDelta<String> second = new IndexDelta<>(List.of("c"), List.of("a", "d"));
		// Both orders give the same result: a key added in one delta and deleted in the other
		// stays added, so a, b and c are added and d, deleted only, is the lone deletion.
		for (IndexDelta<String> combined : List.of(first.combine(second), second.combine(first))) {
			assertThat(combined.getAddedOrChangedKeys()).containsExactlyInAnyOrder("a", "b", "c");
			assertThat(combined.getDeletedKeys()).containsExactly("d");
		}
		// Combining an IndexDelta with a KeyDelta is rejected.
		assertThatThrownBy(() -> first.combine(KeyDelta.empty())).isInstanceOf(IllegalArgumentException.class);
		// combineAll needs at least one delta, and for a single delta it returns that same
		// instance.
		assertThatThrownBy(() -> IIndexDelta.combineAll(List.of())).isInstanceOf(IllegalArgumentException.class);
		assertThat(IIndexDelta.combineAll(List.of(first))).isSameAs(first);

		KeyDelta added = KeyDelta.fromStrings(List.of("k2", "k1"), List.of());
		KeyDelta deleted = KeyDelta.fromStrings(List.of(), List.of("k1", "k3"));
		// Even with the deletion listed first, k1 ends added; the keys come back sorted, k1 before
		// k2, although they were given as k2, k1.
		KeyDelta combined = KeyDelta.combineDeltas(List.of(deleted, added));
		assertThat(combined.getAddedOrChangedKeysAsStrings()).containsExactly("k1", "k2");
		assertThat(combined.getDeletedKeysAsStrings()).containsExactly("k3");
		// Combining no KeyDeltas gives an empty delta, whereas IIndexDelta.combineAll throws on an
		// empty list.
		assertThat(KeyDelta.combineDeltas(List.of()).isEmpty()).isTrue();
	}

	/** Aggregating and the test execution delta let the later delta win. */
	@Test
	void laterDeltaWins() {
		KeyDelta added = KeyDelta.fromStrings(List.of("k1", "k2"), List.of());
		KeyDelta deleted = KeyDelta.fromStrings(List.of(), List.of("k1"));
		// Aggregation depends on order: k1, added and then deleted, ends deleted, while k2 stays
		// added.
		KeyDelta aggregated = KeyDelta.aggregateDeltas(List.of(added, deleted));
		assertThat(aggregated.getAddedOrChangedKeysAsStrings()).containsExactly("k2");
		assertThat(aggregated.getDeletedKeysAsStrings()).containsExactly("k1");
		// In the reverse order k1 ends added, so the delta's keys are k1 and k2.
		assertThat(KeyDelta.aggregateDeltas(List.of(deleted, added)).getAllKeysAsStrings())
				.containsExactlyInAnyOrder("k1", "k2");

		PartitionAndPath test = new PartitionAndPath("unit", "-test-/t1");
		TestExecutionIndexDelta addedTest = new TestExecutionIndexDelta(List.of(test), List.of());
		TestExecutionIndexDelta deletedTest = new TestExecutionIndexDelta(List.of(), List.of(test));
		// Combining also lets the later deletion win for test executions, so test ends up only
		// deleted.
		TestExecutionIndexDelta result = addedTest.combine(deletedTest);
		assertThat(result.getAddedOrChangedPartitionsAndPaths()).isEmpty();
		assertThat(result.getDeletedPartitionsAndPaths()).containsExactly(test);
		// Like IndexDelta, this type rejects a delta of another class.
		assertThatThrownBy(() -> addedTest.combine(KeyDelta.empty())).isInstanceOf(IllegalArgumentException.class);
	}

	/** Splitting keeps added and deleted keys in separate chunks of the delta's own type; empty() per type. */
	@Test
	void splitAndEmpty() {
		KeyDelta delta = KeyDelta.fromStrings(List.of("a5", "a4", "a3", "a2", "a1"), List.of("d1", "d2", "d3"));
		// Chunks hold at most four keys and never mix added keys with deleted ones: the five added
		// keys split into 4 and 1, and the three deleted keys make 3.
		List<KeyDelta> chunks = delta.split(4);
		assertThat(chunks).extracting(KeyDelta::size).containsExactly(4, 1, 3);
		// The added keys are sorted before splitting, so a1 to a4 form the first chunk.
		assertThat(chunks.getFirst().getAddedOrChangedKeysAsStrings()).containsExactly("a1", "a2", "a3", "a4");
		// When all eight keys fit in one chunk, the result holds just a delta equal to the
		// original.
		assertThat(delta.split(8)).containsExactly(delta);
		assertThat(delta.asLogDelta().getDeletedKeys()).containsExactly("d1", "d2", "d3");

		assertThat(IIndexDelta.empty(KeyDelta.class).isEmpty()).isTrue();
		assertThat(IIndexDelta.empty(TestExecutionIndexDelta.class).isEmpty()).isTrue();
		// The interface type itself has no empty instance, and asking for one throws
		// IllegalStateException.
		assertThatThrownBy(() -> IIndexDelta.empty(IIndexDelta.class)).isInstanceOf(IllegalStateException.class);
	}
}
