package com.melnevo.index.report;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.core.runtime.ServerMain;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.store.file.FileStorageSystem;
import org.solmerio.lib.commons.string.StringUtils;

/** Tests the integration of uploaded reports through the server start. */
class AnalysisReportIntegratorTest {

	/** The integrator's class name. */
	private static final String INTEGRATOR = AnalysisReportIntegrator.class.getName();

	/** A SARIF log with a finding in {@code Cart.java}. */
	private static final String SARIF = """
			{"version": "2.1.0", "runs": [{"results": [{"ruleId": "R1", "message": {"text": "Null dereference"},
			"locations": [{"physicalLocation": {"artifactLocation": {"uri": "file:///ws/src/shop/Cart.java"},
			"region": {"startLine": 12}}}]}]}]}""";

	/** An LCOV tracefile of {@code Cart.java}: line 10 run, 11 not, 12 with a branch not taken. */
	private static final String LCOV = """
			SF:/ws/src/shop/Cart.java
			DA:10,3
			DA:11,0
			DA:12,2
			BRDA:12,0,0,2
			BRDA:12,0,1,-
			end_of_record
			""";

	/** The storage folder. */
	@TempDir
	private Path folder;

	/** Runs the server start with the given arguments after the storage folder, expects success, returns output. */
	private String run(String... arguments) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		String[] commandLine = new String[arguments.length + 1];
		commandLine[0] = folder.resolve("storage").toString();
		System.arraycopy(arguments, 0, commandLine, 1, arguments.length);
		assertThat(ServerMain.run(commandLine, new PrintStream(output, true, StandardCharsets.UTF_8))).isZero();
		return output.toString(StandardCharsets.UTF_8);
	}

	/** Writes a report file with the given name and content and returns its path. */
	private String report(String name, String content) throws Exception {
		return Files.writeString(folder.resolve(name), content).toString();
	}

	/** A findings and a coverage report are parsed into the parsed-report index; the commit's status is done. */
	@Test
	void integratesFindingsAndCoverage() throws Exception {
		run("upload-report", "demo", "main:1000", "SARIF", report("lint.sarif", SARIF));
		run("upload-report", "demo", "main:1000", "LCOV", report("coverage.info", LCOV), "ci");
		assertThat(run("reports", "demo")).contains("Status main:1000 not processed");
		run("step", INTEGRATOR, "demo", "main:1000");
		assertThat(run("reports", "demo")).contains(
				"Report ci/coverage.info (partition ci): [ws/src/shop/Cart.java: covered [10], partially [12], uncovered [11]]",
				"Report lint.sarif (partition external-data-imported-from-repository): "
						+ "[ws/src/shop/Cart.java: [ws/src/shop/Cart.java:12-12 Null dereference]]",
				"Status main:1000 done, 0 failed steps, partitions [ci, external-data-imported-from-repository], "
						+ "steps [QUEUED [Formats: SARIF, LCOV]]");
	}

	/**
	 * A report deleted from the repository's partition is removed; in an upload partition a deletion alone is
	 * ignored, while a new upload replaces the partition's other reports.
	 */
	@Test
	void deletionFollowsPartitionRule() throws Exception {
		run("upload-report", "demo", "main:1000", "SARIF", report("lint.sarif", SARIF));
		run("upload-report", "demo", "main:1000", "LCOV", report("unit.info", LCOV), "ci");
		run("step", INTEGRATOR, "demo", "main:1000");
		run("delete-report", "demo", "lint.sarif");
		run("delete-report", "demo", "ci/unit.info");
		run("step", INTEGRATOR, "demo", "main:2000");
		assertThat(run("reports", "demo")).doesNotContain("Report lint.sarif").contains("Report ci/unit.info");
		run("upload-report", "demo", "main:3000", "LCOV", report("it.info", LCOV), "ci");
		run("step", INTEGRATOR, "demo", "main:3000");
		assertThat(run("reports", "demo")).doesNotContain("Report ci/unit.info").contains("Report ci/it.info");
	}

	/**
	 * With the project's files known, report paths map onto them, and a report that names none of them fails; once
	 * changed, it is parsed when the step parameter disables the plausibility check.
	 */
	@Test
	void mapsPathsAndChecksPlausibility() throws Exception {
		new FileStorageSystem(folder.resolve("storage")).openStore("demo/token-elements")
				.put(StringUtils.stringToBytes("src/shop/Cart.java"), new byte[0]);
		run("upload-report", "demo", "main:1000", "LCOV", report("coverage.info", LCOV));
		run("upload-report", "demo", "main:1000", "LCOV", report("other.info", "SF:lib/Other.java\nDA:1,1\n"));
		run("step", INTEGRATOR, "demo", "main:1000");
		assertThat(run("reports", "demo")).contains("Report coverage.info (partition "
				+ AnalysisReportIntegrator.DEFAULT_PARTITION + "): [src/shop/Cart.java: covered [10]")
				.doesNotContain("Report other.info").contains("1 failed steps",
						"Fatal: None of the paths in report other.info matches a file of the project");
		run("upload-report", "demo", "main:2000", "LCOV", report("other.info", "SF:lib/Other.java\nDA:2,1\n"));
		run("step", INTEGRATOR, "demo", "main:2000", "disable-plausibility-check=true");
		assertThat(run("reports", "demo")).contains("Report other.info");
	}
}
