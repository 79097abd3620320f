/*
 * Represents a pending set of index changes keyed by partition and path, and delegates storage,
 * sizing, splitting and log conversion to a generic IndexDelta. Deltas can be split into smaller
 * deltas of this type or merged pairwise with combine. When a key appears in both deltas, the
 * later delta's operation overrides the earlier one. The accessor lists come straight from the
 * delegate.
 */
package com.melnevo.index.tests;

import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IndexDelta;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.Unmodifiable;

/** Represents a change set in the test execution index. */
@IndexValueClass
public record TestExecutionIndexDelta(IndexDelta<PartitionAndPath> indexDeltaDelegate) implements IIndexDelta {

	/**
	 * Builds the delegate from the two key collections, which is how combine turns its merged sets
	 * back into a delta.
	 */
	public TestExecutionIndexDelta(Collection<PartitionAndPath> addedOrChangedPartitionsAndPaths,
			Collection<PartitionAndPath> deletedPartitionsAndPaths) {
		this(new IndexDelta<>(addedOrChangedPartitionsAndPaths, deletedPartitionsAndPaths));
	}

	public TestExecutionIndexDelta(IndexDelta<PartitionAndPath> indexDeltaDelegate) {
		this.indexDeltaDelegate = indexDeltaDelegate;
	}

	public int size() {
		return indexDeltaDelegate.size();
	}

	/**
	 * Each chunk the delegate produces for the given maximum size is rewrapped, so callers keep
	 * this type; Stream.toList makes the returned list unmodifiable.
	 */
	public @Unmodifiable List<TestExecutionIndexDelta> split(int maxDeltaSize) {
		return indexDeltaDelegate.split(maxDeltaSize).stream().map(TestExecutionIndexDelta::new).toList();
	}

	@Override
	public TestExecutionIndexDelta combine(IIndexDelta delta) {
		// Only deltas of this same type can be merged; any other type falls through to the
		// exception below.
		if (delta instanceof TestExecutionIndexDelta testExecutionIndexDelta) {
			Set<PartitionAndPath> aggregatedAddedOrChanged = new HashSet<>(getAddedOrChangedPartitionsAndPaths());
			Set<PartitionAndPath> aggregatedDeleted = new HashSet<>(getDeletedPartitionsAndPaths());

			// Keys the other delta deletes are dropped from this one's additions, and the reverse,
			// so the later operation wins: if this adds A and deletes B while the other deletes A
			// and adds B, the result adds B and deletes A.
			CollectionUtils.removeAll(aggregatedAddedOrChanged, testExecutionIndexDelta.getDeletedPartitionsAndPaths());
			CollectionUtils.removeAll(aggregatedDeleted, testExecutionIndexDelta.getAddedOrChangedPartitionsAndPaths());

			// The HashSets collapse keys present in both deltas, and the order of the input lists
			// is not kept.
			aggregatedAddedOrChanged.addAll(testExecutionIndexDelta.getAddedOrChangedPartitionsAndPaths());
			aggregatedDeleted.addAll(testExecutionIndexDelta.getDeletedPartitionsAndPaths());

			return new TestExecutionIndexDelta(aggregatedAddedOrChanged, aggregatedDeleted);
		}
		throw new IllegalArgumentException(
				"Unexpected delta type '" + delta.getClass() + "', expected '" + TestExecutionIndexDelta.class + "'");

	}

	public IndexDelta<String> asLogDelta() {
		return indexDeltaDelegate.asLogDelta();
	}

	public UnmodifiableList<PartitionAndPath> getAddedOrChangedPartitionsAndPaths() {
		return indexDeltaDelegate.getAddedOrChangedKeys();
	}

	public UnmodifiableList<PartitionAndPath> getDeletedPartitionsAndPaths() {
		return indexDeltaDelegate.getDeletedKeys();
	}

	/** Returns an instance of {@link TestExecutionIndexDelta} with no added/changed or deleted paths. */
	public static TestExecutionIndexDelta empty() {
		return new TestExecutionIndexDelta(IndexDelta.empty());
	}
}
