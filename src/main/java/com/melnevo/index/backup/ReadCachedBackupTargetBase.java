package com.melnevo.index.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of backup targets that are slow to read, such as a remote instance: the backup is fetched once into a
 * temporary file, which all reads then use.
 */
public abstract class ReadCachedBackupTargetBase implements IBackupTarget {

	/** The temporary file holding the fetched backup, or null before the first read. */
	private File cachedFile;

	/** {@inheritDoc} */
	@Override
	public synchronized InputStream getInputStream() throws IOException {
		if (cachedFile == null) {
			File temporaryFile = File.createTempFile("backup", ".zip");
			temporaryFile.deleteOnExit();
			try {
				writeToTemporaryFile(temporaryFile);
			} catch (IOException e) {
				temporaryFile.delete();
				throw e;
			}
			cachedFile = temporaryFile;
		}
		return new FileInputStream(cachedFile);
	}

	/** Fetches the backup into the given temporary file. */
	protected abstract void writeToTemporaryFile(File temporaryFile) throws IOException;
}
