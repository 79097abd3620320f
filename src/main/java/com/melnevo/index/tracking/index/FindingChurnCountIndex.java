package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.FindingChurnCount;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.engine.persistence.store.StorageException;

/** A project's finding churn counts by commit, written by the finding tracking. */
@Index(name = "finding-churn-count")
public class FindingChurnCountIndex implements IProjectIndex {

	/** The counts by commit. */
	private final ValueIndex<FindingChurnCount> counts;

	/** Creates the index on the given store. */
	public FindingChurnCountIndex(IStore store) {
		counts = ValueIndex.forSerializable(store);
	}

	/** Returns the counts of the given commit, or null if there are none. */
	public @Nullable FindingChurnCount getEntry(CommitDescriptor commit) throws StorageException {
		return counts.getValue(commit.toServiceCallFormat());
	}

	/** Stores the counts under their commit. */
	public void setEntry(FindingChurnCount count) throws StorageException {
		PairList<String, FindingChurnCount> entry = new PairList<>();
		entry.add(count.commit().toServiceCallFormat(), count);
		counts.setValues(entry);
	}
}
