package com.melnevo.index.external.update;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;

import java.util.List;

import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The change retriever of the commits that analysis reports were uploaded for: adds them to the project's commit
 * tree and schedules them. The engine schedules it with
 * {@link ExternalUploadChangeRetrieverBase#configurePeriodicTrigger(Class)}.
 */
public class ExternalReportUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** The project's commit tree. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	/** The commits of the uploads. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalUploadCommitIndex externalUploadCommitIndex;

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected List<ParentedCommitDescriptor> getExternalUploadCommits() throws StorageException {
		return externalUploadCommitIndex.getUploadCommits();
	}
}
