package com.melnevo.index.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** Where a backup zip is written to or read from. */
public interface IBackupTarget {

	/** Returns why the target cannot be used, or null if it can. */
	@Nullable
	String validate();

	/** Opens the stream that the backup zip is written to. */
	OutputStream getOutputStream() throws IOException;

	/** Opens the stream that the backup zip is read from. */
	InputStream getInputStream() throws IOException;

	/** Makes the completely written backup visible at the target. */
	default void completeBackup() throws IOException {
		// nothing to do for targets that write in place
	}

	/** Deletes the backup at the target. */
	void deleteBackupFile() throws IOException;

	/** Returns the backups that lie at the given location. */
	List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) throws IOException;

	/** Deletes the given backups of the target's location. */
	void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) throws IOException;
}
