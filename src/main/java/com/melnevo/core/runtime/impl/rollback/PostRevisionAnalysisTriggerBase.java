package com.melnevo.core.runtime.impl.rollback;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base of triggers that run for a commit of the job's project once its analysis is complete. Their results are not
 * kept when the project is rolled back to before that commit.
 */
public abstract class PostRevisionAnalysisTriggerBase extends PrivilegedTriggerBase {

	/** Returns the storage system of the global indexes. */
	protected GlobalStorageSystem openGlobalStorageSystem() {
		return indexLayer.getGlobalStorageSystem();
	}

	/** Opens the global index of the given type. */
	protected <T> T openGlobalIndex(Class<T> indexType) throws StorageException {
		return indexLayer.openGlobalIndex(indexType);
	}

	/** Opens the given index of the job's project. */
	protected <T extends IProjectIndex> T openIndexInProject(Class<T> indexType) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(indexType, jobDescriptor.getInternalProjectId());
	}

	/**
	 * Returns the public id under which the job's project is known. Projects are kept under their public id as
	 * internal id (the project service that would give them other internal ids is missing).
	 */
	protected PublicProjectId getPrimaryPublicId() {
		return new PublicProjectId(jobDescriptor.getInternalProjectId().toString());
	}

	/** {@inheritDoc} */
	@Override
	public boolean preserveInCaseOfRollback() {
		return false;
	}
}
