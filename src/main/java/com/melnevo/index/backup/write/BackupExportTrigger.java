/*
 * Runs a backup export as a trigger. It opens global indexes, adds discard rules for external
 * uploads of projects that are migrating to external storage, and resolves a write target from the
 * export options held in the shared status. It then streams the backup zip into that target and
 * records the outcome on the same status. Cancellation and I/O errors become a FAILURE status
 * instead of being thrown, while StorageException propagates to the caller.
 */
package com.melnevo.index.backup.write;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.StatusReportingTriggerBase;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.external.input.external_storage.migration.ExternalStorageMigrationsIndex;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.jetbrains.annotations.VisibleForTesting;

public class BackupExportTrigger extends StatusReportingTriggerBase<BackupExportStatus, BackupExportStatusIndex> {

	/** Log to use for logging. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	public BackupExportTrigger() {
		super(BackupExportStatusIndex.class);
	}

	@Override
	protected void performAction() throws StorageException {
		ExternalCredentialsIndex externalCredentialsIndex =
				this.indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		TemporaryFileIndex fileIndex = this.indexLayer.openGlobalIndex(TemporaryFileIndex.class);
		try {
			verifyNotCanceled();
			// This edits the export options in place and runs before the writer is built, because
			// the writer receives those same options and will apply the added discard rules.
			excludeExternalUploadsOnMigratingProjects(status, indexLayer.openGlobalIndex(ExternalStorageMigrationsIndex.class), indexLayer::resolveToInternalProjectId);
			IBackupTarget target = BackupTargetFactory.getWriteTarget(
					status.getBackupExportOptions().getBackupTarget(), externalCredentialsIndex,
					fileIndex, LOGGER);
			BackupWriter backupWriter = new BackupWriter(
					new BackupWritingParameters(status.getBackupExportOptions(), indexLayer, lockProvider,
							getTemporaryDirectory(), instanceConfiguration),
					this);
			// The status object is passed both to the writer and to the trigger itself, so
			// progress and the final outcome end up on one object.
			backupWriter.writeBackupZip(target.getOutputStream(), status);
			// The target is completed only after the whole zip is written, and SUCCESS is set only
			// if both steps finish without an exception.
			target.completeBackup();
			status.setStatusAndMessage(EBackupStatus.SUCCESS, "Backup export completed!");
		} catch (ExecutionCanceledException e) {
			// A cancellation keeps its own message and is not logged as an error.
			status.setStatusAndMessage(EBackupStatus.FAILURE, e.getMessage());
		} catch (IOException e) {
			status.setStatusAndMessage(EBackupStatus.FAILURE, "Failed to write backup: " + e.getMessage());
			LOGGER.error("Failed to write backup", e);
		}
	}

	@VisibleForTesting
	static void excludeExternalUploadsOnMigratingProjects(BackupExportStatus status,
														  ExternalStorageMigrationsIndex migrationsIndex, FunctionWithException<IProjectId, InternalProjectId, StorageException> resolveInternalProjectId) throws StorageException {
		// The wrapped stream lets the filter call code that throws StorageException, and the first
		// such exception stops the loop and leaves the method. Each migrating project adds one
		// DISCARD_ALL rule whose pattern is the project's string form anchored with ^ and $, so
		// project p1 gives ^p1$.
		IStreamWithException.wrap(status.getBackupExportOptions().getAllIncludedProjects().stream())
				.withException(StorageException.class)
				.filter(project -> migrationsIndex.isMigrating(resolveInternalProjectId.apply(project)))
				.forEach(project -> {
					LOGGER.debug(
							"Discarding all external uploads from backup because project '{}' is migrating to " +
									"external storage.", project);
					status.getBackupExportOptions().getExternalUploadExportOptions()
							.add(new ExternalUploadExportOption(
									EExternalDataExportGranularity.DISCARD_ALL,
									EExternalDataExportTarget.EXTERNAL_DATA,
									0, "", "", "^" + project + "$"));
				});
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.MAINTENANCE_PARALLEL;
	}
}
