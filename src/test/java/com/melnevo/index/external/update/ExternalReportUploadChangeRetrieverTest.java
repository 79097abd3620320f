package com.melnevo.index.external.update;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.core.runtime.ServerMain;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests that the change retriever adds the commits of uploads to the commit tree, through the server start. */
class ExternalReportUploadChangeRetrieverTest {

	/** Runs the server start on the given storage folder with the given arguments, expects success. */
	private static String run(Path storage, String... arguments) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		String[] commandLine = new String[arguments.length + 1];
		commandLine[0] = storage.toString();
		System.arraycopy(arguments, 0, commandLine, 1, arguments.length);
		assertThat(ServerMain.run(commandLine, new PrintStream(output, true, StandardCharsets.UTF_8))).isZero();
		return output.toString(StandardCharsets.UTF_8);
	}

	/** An upload on a new commit adds it, with the branch's previous upload as parent; a second run adds nothing. */
	@Test
	void addsUploadCommitOnce(@TempDir Path folder) throws Exception {
		String report = Files.writeString(folder.resolve("coverage.info"), "SF:A.java\nDA:1,1\n").toString();
		String retriever = ExternalReportUploadChangeRetriever.class.getName();
		run(folder, "upload-report", "demo", "main:1000", "LCOV", report);
		run(folder, "step", retriever, "demo", "main:1000");
		run(folder, "upload-report", "demo", "main:2000", "LCOV", report);
		run(folder, "step", retriever, "demo", "main:2000");
		String expected = "Commit tree node main@1000 (parents [])\nCommit tree node main@2000 (parents [main@1000])\n"
				+ "Scheduled commits [main:1000, main:2000]";
		assertThat(run(folder, "reports", "demo")).contains(expected);
		run(folder, "step", retriever, "demo", "main:2000");
		assertThat(run(folder, "reports", "demo")).contains(expected);
	}
}
