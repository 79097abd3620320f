package com.melnevo.index.repository;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Holds the timestamps under which commits are analyzed where they differ from the commits' own: a commit is
 * analyzed after its parents even if its timestamp is earlier.
 */
@Index(name = "timestamp-adjustment")
public class TimestampAdjustmentIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public TimestampAdjustmentIndex(IStore store) {
		super(store);
	}

	/** Records the adjusted timestamp of the given commit. */
	public void setAdjustedTimestamp(CommitDescriptor commit, long adjustedTimestamp) throws StorageException {
		store.putWithString(commit.toServiceCallFormat(), StorageUtils.serialize(adjustedTimestamp));
	}
}
