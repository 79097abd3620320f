package com.melnevo.index.backup.write;

import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.StatusReportingTriggerBase.IStatus;

import java.io.Serializable;

/** The state of a backup export, with the options it was started with. */
public class BackupExportStatus implements IStatus, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The id of the backup. */
	private String id;

	/** The state of the export. */
	private EBackupStatus status = EBackupStatus.IN_PROGRESS;

	/** What happened, e.g. why the export failed. */
	private String message = "Backup export queued.";

	/** What the export writes, and where to. */
	private BackupExportOptions backupExportOptions;

	/** For deserialization. */
	protected BackupExportStatus() {
	}

	/** Creates the status of a queued export. */
	public BackupExportStatus(String id, BackupExportOptions backupExportOptions) {
		this.id = id;
		this.backupExportOptions = backupExportOptions;
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return id;
	}

	/** {@inheritDoc} */
	@Override
	public EBackupStatus getStatus() {
		return status;
	}

	/** {@inheritDoc} */
	@Override
	public void setStatusAndMessage(EBackupStatus status, String message) {
		this.status = status;
		this.message = message;
	}

	/** Returns what the export writes, and where to. */
	public BackupExportOptions getBackupExportOptions() {
		return backupExportOptions;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Backup " + id + ": " + status + " " + message;
	}
}
