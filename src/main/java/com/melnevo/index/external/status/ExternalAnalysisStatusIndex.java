package com.melnevo.index.external.status;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;

/** The processing status of the external analysis data of a project's commits; read and written under a lock. */
@Index(name = "external-analysis-status")
public class ExternalAnalysisStatusIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public ExternalAnalysisStatusIndex(IStore store) {
		super(store);
	}

	/** Runs the given action with access to the index while holding its lock. */
	public void runWithLock(ConsumerWithException<LockedIndexAccess, StorageException> action)
			throws StorageException {
		store.performWithLock(() -> action.accept(new LockedIndexAccess()), "external-analysis-status");
	}

	/** Access to the index while its lock is held. */
	public class LockedIndexAccess {

		/** Returns the status of the given commit, or null if there is none. */
		public ExternalAnalysisStatusInfo getStatus(CommitDescriptor commit) throws StorageException {
			byte[] value = store.getWithString(commit.toServiceCallFormat());
			return value == null ? null : StorageUtils.deserialize(value);
		}

		/** Replaces the status read before (under the same lock) by the given one. */
		public void updateStatusWithKnownOldStatus(ExternalAnalysisStatusInfo oldStatus,
				ExternalAnalysisStatusInfo newStatus) throws StorageException {
			store.putWithString(newStatus.getCommit().toServiceCallFormat(), StorageUtils.serialize(newStatus));
		}
	}
}
