package com.melnevo.index.backup.write;

import com.melnevo.index.backup.StatusReportingTriggerBase;
import com.melnevo.index.backup.TemporaryFileIndex;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.file.FileStorageSystem;

/**
 * Writes a backup zip of the stores that belong in a backup: the global stores (except the backup statuses and
 * the temporary files) and the stores of the included projects (named {@code PROJECT/INDEX}), less those that the
 * external upload rules discard. Each store is one zip entry named like the store, holding the number of its
 * entries and then each entry's key and value, each as length and bytes ({@link java.io.DataOutputStream}).
 */
public class BackupWriter {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The global stores that are left out of backups. */
	private static final Set<String> NON_BACKUP_STORES = Set.of(BackupExportStatusIndex.STORE_NAME,
			TemporaryFileIndex.STORE_NAME);

	/** What the backup holds. */
	private final BackupWritingParameters parameters;

	/** The running trigger, asked between stores whether it was canceled. */
	private final StatusReportingTriggerBase<?, ?> trigger;

	/** Creates the writer. */
	public BackupWriter(BackupWritingParameters parameters, StatusReportingTriggerBase<?, ?> trigger) {
		this.parameters = parameters;
		this.trigger = trigger;
	}

	/** Writes the backup zip to the stream, which is closed afterwards. */
	public void writeBackupZip(OutputStream outputStream, BackupExportStatus status)
			throws IOException, StorageException, ExecutionCanceledException {
		IStorageSystem storageSystem = parameters.indexLayer().getGlobalStorageSystem().storageSystem();
		try (ZipOutputStream zip = new ZipOutputStream(outputStream)) {
			List<String> storeNames = getBackupStoreNames(storageSystem, status);
			for (String storeName : storeNames) {
				trigger.verifyNotCanceled();
				zip.putNextEntry(new ZipEntry(storeName));
				writeStore(storageSystem.openStore(storeName), new DataOutputStream(zip));
				zip.closeEntry();
			}
			LOGGER.info("Wrote {} stores to backup {}", storeNames.size(), status.getId());
		}
	}

	/** Returns the names of the stores that belong in the backup. */
	private List<String> getBackupStoreNames(IStorageSystem storageSystem, BackupExportStatus status)
			throws IOException, StorageException {
		if (!(storageSystem instanceof FileStorageSystem fileStorageSystem)) {
			throw new IOException("The stores of " + storageSystem.getClass().getSimpleName() + " cannot be listed.");
		}
		Set<String> projects = new HashSet<>();
		for (IProjectId project : parameters.options().getAllIncludedProjects()) {
			projects.add(parameters.indexLayer().resolveToInternalProjectId(project).toString());
		}
		List<String> storeNames = new ArrayList<>();
		for (String storeName : fileStorageSystem.getStoreNames()) {
			int slash = storeName.indexOf('/');
			if (slash < 0 ? !NON_BACKUP_STORES.contains(storeName)
					: projects.contains(storeName.substring(0, slash)) && !isDiscarded(status,
							storeName.substring(0, slash), storeName.substring(slash + 1))) {
				storeNames.add(storeName);
			}
		}
		return storeNames;
	}

	/** Returns whether an external upload rule leaves the project's index out of the backup. */
	private static boolean isDiscarded(BackupExportStatus status, String projectId, String indexName) {
		return status.getBackupExportOptions().getExternalUploadExportOptions().stream()
				.anyMatch(option -> option.discards(projectId, indexName));
	}

	/** Writes the store's entries. */
	private static void writeStore(IStore store, DataOutputStream output) throws IOException, StorageException {
		List<byte[]> keysAndValues = new ArrayList<>();
		store.scan(new byte[0], (key, value) -> {
			keysAndValues.add(key);
			keysAndValues.add(value);
		});
		output.writeInt(keysAndValues.size() / 2);
		for (byte[] bytes : keysAndValues) {
			output.writeInt(bytes.length);
			output.write(bytes);
		}
		output.flush();
	}
}
