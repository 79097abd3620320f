package com.melnevo.index.backup;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.instance.InstanceBackupTarget;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Creates the backup target that a backup URI names: {@code ts+http://…} (or {@code ts+https://…}) is the backup of
 * another instance ({@link InstanceBackupTarget}), read with the credentials stored for that instance; anything else
 * is a file ({@code file:} URI or path).
 */
public final class BackupTargetFactory {

	/** Not instantiable. */
	private BackupTargetFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the target that a backup is written to. */
	public static IBackupTarget getWriteTarget(String backupUri, ExternalCredentialsIndex externalCredentialsIndex,
			TemporaryFileIndex temporaryFileIndex, Logger interactionLogger) throws IOException {
		if (backupUri.startsWith(InstanceBackupTarget.PREFIX)) {
			throw new IOException("A backup cannot be written to another instance: " + backupUri);
		}
		return getFileTarget(backupUri);
	}

	/** Returns the target that a backup is read from. */
	public static IBackupTarget getReadTarget(String backupUri, ExternalCredentialsIndex externalCredentialsIndex,
			Logger interactionLogger) throws IOException, StorageException {
		if (!backupUri.startsWith(InstanceBackupTarget.PREFIX)) {
			return getFileTarget(backupUri);
		}
		URI uri = URI.create(backupUri);
		InstanceCredentials credentials = externalCredentialsIndex.getInstanceCredentials(uri);
		if (credentials == null) {
			throw new IOException("No credentials are stored for the instance " + uri.getAuthority());
		}
		return new InstanceBackupTarget(uri, credentials, interactionLogger);
	}

	/** Returns the target of the file that the URI or path names. */
	private static IBackupTarget getFileTarget(String backupUri) {
		if (backupUri.startsWith("file:")) {
			return new FileBackupTarget(Path.of(URI.create(backupUri)));
		}
		return new FileBackupTarget(Path.of(backupUri));
	}
}
