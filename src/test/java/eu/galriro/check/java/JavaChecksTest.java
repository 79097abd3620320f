/*
 * Writes Java source to a temporary Sample.java, runs the CheckRunner on it and compares all of
 * its findings, each with the leading path cut off. The single test makes two runs in one folder.
 * The first uses code with one fault per check, the second a variant that should yield nothing.
 */
package eu.galriro.check.java;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.check.CheckRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the analyzer on Java files made to trigger the type-tracking Java and C-like checks. */
class JavaChecksTest {

	/** Analyzes the Java file of the given content and returns its findings without the path. */
	private static List<String> analyze(Path folder, String code) throws Exception {
		// The file name is fixed, so the second call in the test overwrites the first file.
		Path file = folder.resolve("Sample.java");
		Files.writeString(file, code);
		// The separators are turned into forward slashes before the length is taken, so that
		// cutting path.length() characters leaves ":line: [check] message".
		String path = file.toString().replace('\\', '/');
		// No filter by check name, unlike a per-check helper, so a finding from any enabled check
		// changes the result.
		return new CheckRunner(null, null).analyze(List.of(file)).stream().map(line -> line.substring(path.length()))
				.toList();
	}

	/** Each check reports its fault once; the same code written cleanly gives nothing. */
	@Test
	void reportsEachFaultOnceAndNothingOnCleanCode(@TempDir Path folder) throws Exception {
		// Line numbers count from the text block's first line, "package demo;" being 1. helper is
		// called and so not reported, while recursive only calls itself and is reported at 19.
		assertThat(analyze(folder, """
				package demo;
				import java.util.List;
				import java.util.Map;
				public class Sample {
					private int unused;
					private int limit = 3;
					public boolean run(List<String> names, boolean flag) throws Exception {
						try {
							helper(names.size());
						} catch (NullPointerException e) {
							return "a".toString() == null;
						}
						Runnable r = () -> { helper(1); helper(2); };
						return names.contains("x") && flag == true && limit > 0;
					}
					@Test
					private void helper(int x) {
					}
					private void recursive() {
						recursive();
					}
				}
				""")).containsExactly(":3: [cqse-java-unused-imports] Unused import `java.util.Map`",
				":4: [Test class naming convention] The class 'Sample' does not match the pattern '^.*Test$'.",
				":5: [cqse-java-avoid-unused-private-fields] Unused private field `unused`",
				":6: [cqse-java-field-could-be-final] Field `limit` could be made final",
				":7: [Throw of generic exception] Method throws generic exception of type 'Exception'",
				":10: [cqse-catch-null-pointer-exception] Catch clause catches `NullPointerException`",
				":11: [cqse-to-string-call-on-string] Superfluous `toString()` call",
				":13: [Multiple statements in lambda] Do not put multiple statements into a lambda",
				":14: [Calling contains on list] Calling contains() on lists is inefficient.",
				":14: [cqse-equality-test-with-boolean-literal] Avoid comparisons to boolean literals",
				":19: [cqse-avoid-unused-private-methods] Unused private method `recursive`");
		// Here limit is final, count is written in run, helper is called through its varargs,
		// contains runs on a Set and flag stands alone. Without the @Test annotation, the class
		// name Sample draws no naming finding either.
		assertThat(analyze(folder, """
				package demo;
				import java.util.Set;
				public class Sample {
					private final int limit = 3;
					private int count;
					public boolean run(Set<String> names, boolean flag) {
						count++;
						return names.contains("x") && flag && helper(limit, 1, 2) > count;
					}
					private int helper(int x, int... more) {
						return x;
					}
				}
				""")).isEmpty();
	}
}
