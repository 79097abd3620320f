package com.melnevo.index.backup.write;

import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.StatusReportingTriggerBase.IStatusIndex;

import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** The statuses of the backup exports by their ids, which sort by the time they were queued. It is left out of backups. */
public class BackupExportStatusIndex implements IStatusIndex<BackupExportStatus> {

	/** The name of the index's store. */
	public static final String STORE_NAME = "backup-export-status";

	/** The statuses by id. */
	private final ValueIndex<BackupExportStatus> statuses;

	/** Opens the index in the global storage system. */
	public BackupExportStatusIndex(GlobalStorageSystem storage) throws StorageException {
		statuses = ValueIndex.forSerializable(storage.storageSystem().openStore(STORE_NAME));
	}

	/** {@inheritDoc} */
	@Override
	public BackupExportStatus getStatus(String id) throws StorageException {
		return statuses.getValue(id);
	}

	/** {@inheritDoc} */
	@Override
	public BackupExportStatus getFirstStatusInProgress() throws StorageException {
		for (Pair<String, BackupExportStatus> entry : statuses.getAllEntries()) {
			if (entry.getSecond().getStatus() == EBackupStatus.IN_PROGRESS) {
				return entry.getSecond();
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void updateStatus(BackupExportStatus status) throws StorageException {
		PairList<String, BackupExportStatus> entry = new PairList<>();
		entry.add(status.getId(), status);
		statuses.setValues(entry);
	}
}
