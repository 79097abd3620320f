package com.melnevo.index.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * A backup zip in a file. It is written to a file beside it with the suffix {@value #PART_SUFFIX} and moved to its
 * name once complete, so that a reader never sees a half-written backup.
 */
public class FileBackupTarget implements IBackupTarget {

	/** The suffix of the file that is being written. */
	private static final String PART_SUFFIX = ".part";

	/** The backup file. */
	private final Path file;

	/** Creates the target for the given file. */
	public FileBackupTarget(Path file) {
		this.file = file.toAbsolutePath();
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable String validate() {
		if (Files.isReadable(file) || Files.isDirectory(file.getParent()) && Files.isWritable(file.getParent())) {
			return null;
		}
		return "The backup file " + file + " can neither be read nor written.";
	}

	/** Opens the file that is written before it is complete; fails with the reason if the target cannot be used. */
	@Override
	public OutputStream getOutputStream() throws IOException {
		String problem = validate();
		if (problem != null) {
			throw new IOException(problem);
		}
		return Files.newOutputStream(getPartFile());
	}

	/** {@inheritDoc} */
	@Override
	public InputStream getInputStream() throws IOException {
		return Files.newInputStream(file);
	}

	/** {@inheritDoc} */
	@Override
	public void completeBackup() throws IOException {
		Files.move(getPartFile(), file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** {@inheritDoc} */
	@Override
	public void deleteBackupFile() throws IOException {
		Files.deleteIfExists(file);
	}

	/** Returns the backup zips in the location's folder. */
	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) throws IOException {
		List<BackupInfo> backups = new ArrayList<>();
		try (Stream<Path> files = Files.list(Path.of(backupLocationInfo.uri()))) {
			for (Path backup : files.filter(path -> path.toString().endsWith(".zip")).toList()) {
				backups.add(new BackupInfo(backup.toString(), Files.getLastModifiedTime(backup).toMillis()));
			}
		}
		return backups;
	}

	/** {@inheritDoc} */
	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) throws IOException {
		for (BackupInfo backup : backupInfos) {
			Files.deleteIfExists(Path.of(backup.uri()));
		}
	}

	/** Returns the file that is written before it is complete. */
	private Path getPartFile() {
		return file.resolveSibling(file.getFileName() + PART_SUFFIX);
	}
}
