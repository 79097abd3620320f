package com.melnevo.index.backup;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** The global index of temporary files that backup targets keep; it is left out of backups. */
public class TemporaryFileIndex extends IndexBase {

	/** The name of the index's store. */
	public static final String STORE_NAME = "temporary-files";

	/** Opens the index in the global storage system. */
	public TemporaryFileIndex(GlobalStorageSystem storage) throws StorageException {
		super(storage.storageSystem().openStore(STORE_NAME));
	}
}
