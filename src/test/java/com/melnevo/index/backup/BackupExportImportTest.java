package com.melnevo.index.backup;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.ServerMain;
import com.melnevo.index.backup.write.BackupExportStatusIndex;
import com.melnevo.stubs.productserver.ProductServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.file.FileStorageSystem;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.lib.commons.string.StringUtils;

/** Tests the backup export to a file and the import from another instance through the server start. */
class BackupExportImportTest {

	/** The folder of the storage folders, reports and backups. */
	@TempDir
	private Path folder;

	/** Runs the server start on the named storage folder, expects the given status and returns the output. */
	private String run(int expectedStatus, String storage, String... arguments) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		String[] commandLine = new String[arguments.length + 1];
		commandLine[0] = folder.resolve(storage).toString();
		System.arraycopy(arguments, 0, commandLine, 1, arguments.length);
		int status = ServerMain.run(commandLine, new PrintStream(output, true, StandardCharsets.UTF_8));
		assertThat(status).as(output.toString(StandardCharsets.UTF_8)).isEqualTo(expectedStatus);
		return output.toString(StandardCharsets.UTF_8);
	}

	/** Sets an option and stores a report of project p in the storage folder {@code a}. */
	private void fillStorage() throws Exception {
		run(0, "a", "set-option", "demo-option", Files.writeString(folder.resolve("option.json"), "{\"x\":1}")
				.toString());
		run(0, "a", "upload-report", "p", "main:1000", "SARIF",
				Files.writeString(folder.resolve("r.sarif"), "{\"version\":\"2.1.0\",\"runs\":[]}").toString());
	}

	/** Returns the names of the zip's entries. */
	private static List<String> entries(Path zip) throws Exception {
		try (ZipFile zipFile = new ZipFile(zip.toFile())) {
			return Collections.list(zipFile.entries()).stream().map(ZipEntry::getName).toList();
		}
	}

	/**
	 * An export writes the global and the project's stores with SUCCESS; an import of the file, given a user and key
	 * (kept for instances only), restores them, and so does the import from the stand-in, which restores the
	 * data into an empty storage folder; a wrong access key is refused and leaves the stored one, with which a later
	 * import needs none.
	 */
	@Test
	void exportsAndImportsFromRemoteInstance() throws Exception {
		fillStorage();
		Path backups = Files.createDirectories(folder.resolve("backups"));
		assertThat(run(0, "a", "backup-export", backups.resolve("b1.zip").toString(), "p")).contains("SUCCESS");
		assertThat(entries(backups.resolve("b1.zip"))).contains("server-options", "p/report-content")
				.doesNotContain(BackupExportStatusIndex.STORE_NAME);
		Path copy = Files.copy(backups.resolve("b1.zip"), backups.resolve("b 1.zip"));
		assertThat(run(0, "c", "backup-import", copy.toString(), "alice", "s3cret")).contains("Restored 4 stores");

		ProductServerStandIn standIn = new ProductServerStandIn(0, "alice", "s3cret",
				PreCommitServerLimits.NO_LIMITS, List.of());
		standIn.setBackupFolder(backups);
		standIn.start();
		try {
			String target = "ts+" + standIn.getUrl() + "api/backups/export/b1";
			assertThat(run(0, "b", "backup-import", target, "alice", "s3cret")).contains("Restored 4 stores");
			assertThat(run(1, "b", "backup-import", target, "alice", "wrong")).contains("not authenticated");
			assertThat(run(0, "b", "backup-import", target)).contains("Restored 4 stores");
		} finally {
			standIn.stop();
		}
		Map<String, Integer> option = new ServerOptionIndex(
				new GlobalStorageSystem(new FileStorageSystem(folder.resolve("b")))).getOption("demo-option",
						new TypeReference<>() {
						});
		assertThat(option).containsEntry("x", 1);
	}

	/** A target that cannot be written records FAILURE with the reason. */
	@Test
	void recordsFailureForUnwritableTarget() {
		assertThat(run(1, "a", "backup-export", folder.resolve("missing/b.zip").toString()))
				.contains("FAILURE Failed to write backup: The backup file", "can neither be read nor written");
	}

	/** The external uploads of a project that migrates to an external storage are left out, its other data not. */
	@Test
	void leavesOutExternalUploadsOfMigratingProject() throws Exception {
		fillStorage();
		new FileStorageSystem(folder.resolve("a")).openStore("external-storage-migrations")
				.put(StringUtils.stringToBytes("p"), new byte[1]);
		run(0, "a", "backup-export", folder.resolve("b2.zip").toString(), "p");
		assertThat(entries(folder.resolve("b2.zip"))).contains("p/report-partition-origin")
				.doesNotContain("p/report-content");
	}
}
