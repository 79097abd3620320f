package com.melnevo.index.external.input.external_storage.migration;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The projects whose external uploads are being moved to an external storage; each such project has an entry under
 * its internal id.
 */
public class ExternalStorageMigrationsIndex extends IndexBase {

	/** Opens the index in the global storage system. */
	public ExternalStorageMigrationsIndex(GlobalStorageSystem storage) throws StorageException {
		super(storage.storageSystem().openStore("external-storage-migrations"));
	}

	/** Returns whether the project's external uploads are being moved to an external storage. */
	public boolean isMigrating(InternalProjectId projectId) throws StorageException {
		return store.getWithString(projectId.toString()) != null;
	}
}
