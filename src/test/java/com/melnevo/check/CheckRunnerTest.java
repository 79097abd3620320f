/*
 * Drives CheckRunner end to end over files written into a JUnit temporary folder and compares the
 * finding strings it returns, each shaped as path:line: [check name] message with forward slashes
 * in the path. The constructor takes an optional options TSV and an optional mappings TSV, with
 * null meaning none, and analyze takes a list of files or folders. The tests cover the default
 * run, the effect of each TSV, a file reached twice, and language choice for the .m extension by
 * file content.
 */
package com.melnevo.check;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the analyzer's start on a folder with a Java file of findings and a clean one. */
class CheckRunnerTest {

	/** A Java file with one finding of each of several checks. */
	private static final String SAMPLE = """
			package demo;

			import java.util.*;

			public class Sample {

				@Deprecated
				private int old;

				private final void helper() {
				}

				public void Sample() {
				}

				public void run(List<String> names) throws InterruptedException {
					try {
						Thread.sleep(10);
					} catch (Exception e) {
						e.printStackTrace();
					}
					names.stream().map(String::trim);
				}
			}
			""";

	/** A Java file without findings. */
	private static final String CLEAN = """
			package demo;

			/** Clean. */
			public class Clean {

				/** Returns the sum. */
				public int add(int a, int b) {
					return a + b;
				}
			}
			""";

	/** Runs the analyzer by default, with an options TSV and with a mappings TSV. */
	@Test
	void findsIssuesConfiguredByTsvFiles(@TempDir Path folder) throws Exception {
		// Both files go into one folder, so the folder run below also shows that the clean file
		// adds nothing.
		Files.writeString(folder.resolve("Sample.java"), SAMPLE);
		Files.writeString(folder.resolve("Clean.java"), CLEAN);
		// Backslashes are replaced because the expected strings use forward slashes, while
		// Path.toString gives backslashes on Windows.
		String sample = folder.resolve("Sample.java").toString().replace('\\', '/');
		List<String> defaultFindings = List.of(sample + ":3: [No star imports] Do not use star import: java.util.*",
				sample + ":8: [Deprecated element] Field `old` is marked as `@Deprecated`",
				sample + ":8: [cqse-java-avoid-unused-private-fields] Unused private field `old`",
				sample + ":10: [Private methods must not be final] Private method helper must not be final",
				sample + ":10: [cqse-avoid-unused-private-methods] Unused private method `helper`",
				sample + ":13: [Method must not be named like constructor] Method Sample must not be named like the constructor",
				sample + ":18: [Avoid calling Thread.sleep] Method `Thread.sleep` should not be called",
				sample + ":20: [Call to printStackTrace()] Avoid use of printStackTrace() calls.");
		// The folder is walked and both files are read; Clean.java contributes nothing, so exactly
		// these eight findings remain.
		assertThat(new CheckRunner(null, null).analyze(List.of(folder))).containsExactlyElementsOf(defaultFindings);

		Path options = folder.resolve("options.tsv");
		// The options row sets the Patterns option of the unwanted-imports check to a regex that
		// matches any java.util import.
		Files.writeString(options, "Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value\n"
				+ "Java Unwanted Imports\tJava Unwanted Imports: Patterns\tPatterns\tImports to avoid\tSTRING\tjava\\.util\\..*\n");
		assertThat(new CheckRunner(options, null).analyze(List.of(folder.resolve("Sample.java"))))
				.contains(sample + ":3: [Java Unwanted Imports] Unwanted import of java.util.*").hasSize(9);

		Path mappings = folder.resolve("mappings.tsv");
		// The mappings row gives the stream check YELLOW as its default enablement and leaves its
		// readable name empty; the finding below is shown under the tool ID.
		Files.writeString(mappings, "ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\n"
				+ "Terminal operation expected at end of Stream\t\tComprehensibility\tBad Practice\tYELLOW\n");
		assertThat(new CheckRunner(null, mappings).analyze(List.of(folder))).contains(sample
				+ ":22: [Terminal operation expected at end of Stream] A Java Stream should have exactly one terminal operation at the end")
				.hasSize(9);
	}

	/** A statement with three streams, each ended by one terminal operation, is no finding of the stream check. */
	@Test
	void acceptsStreamsEachEndedByOneTerminalOperation(@TempDir Path folder) throws Exception {
		// One return statement adds three streams: IntStream.range(0, 3).sum() and two
		// a.stream().count(). Each stream ends in its own terminal call, so the check must judge
		// each stream separately and not the statement as a whole.
		Path file = Files.writeString(folder.resolve("Streams.java"),
				"class Streams {\n\tlong run(java.util.List<String> a) {\n\t\treturn java.util.stream.IntStream.range(0, 3)"
						+ ".sum() + a.stream().count() + a.stream().count();\n\t}\n}\n");
		// This is the same mapping as above, so the stream check is active, and any finding here
		// would come from it.
		Path mappings = Files.writeString(folder.resolve("mappings.tsv"), "ID in Tool\tReadable Name\tCategory\tGroup\t"
				+ "Default Enablement\nTerminal operation expected at end of Stream\t\tComprehensibility\tBad Practice\tYELLOW\n");
		assertThat(new CheckRunner(null, mappings).analyze(List.of(file))).isEmpty();
	}

	/** A file named twice (alone and in its folder) is analyzed once, for the checks and for the phases. */
	@Test
	void analyzesFileNamedTwiceOnce(@TempDir Path folder) throws Exception {
		Path file = Files.writeString(folder.resolve("shared.cpp"),
				"extern int shared;\n\nint one()\n{\n\tgoto end;\nend:\n\treturn shared;\n}\n");
		// The folder and the file inside it both reach shared.cpp; the single expected element
		// fails if the goto is reported twice.
		assertThat(new CheckRunner(null, null).analyze(List.of(folder, file))).containsExactly(
				file.toString().replace('\\', '/') + ":5: [Use of goto] Statement `goto` should not be used");
	}

	/** A <code>.m</code> file is Objective-C or MATLAB by its content. */
	@Test
	void picksLanguageOfAmbiguousExtensionByContent(@TempDir Path folder) throws Exception {
		Path objectiveC = Files.writeString(folder.resolve("Foo.m"),
				"#import <Foundation/Foundation.h>\n@implementation Foo\n- (void)bar { goto end; end: ; }\n@end\n");
		// f.m opens with a MATLAB function header, and goto is only a variable being assigned, so
		// reading it as MATLAB yields no goto finding.
		Files.writeString(folder.resolve("f.m"), "function y = f(x)\n  goto = x;\nend\n");
		// Exactly one finding shows that the two .m files were given different languages.
		assertThat(new CheckRunner(null, null).analyze(List.of(folder))).containsExactly(
				objectiveC.toString().replace('\\', '/') + ":3: [Use of goto] Statement `goto` should not be used");
	}
}
