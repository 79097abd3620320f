package eu.galriro.check.cpp;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.check.CheckRunner;

import eu.galriro.check.framework.core.ruleset.RulesetMappingGenerator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests the C and C++ checks and their global phases through the analyzer's start, and the ruleset mapping
 * generator.
 */
class CppChecksTest {

	/** A C++ file with one finding of each C/C++ check. */
	private static final String BAD = """
			#include <stdlib.h>

			extern int shared_counter;
			static int mode;
			extern int mode;

			void proto(uint32_t, char *name);

			int run(int i)
			{
				/* a comment with // nested */
				int n = sizeof(i++);
				char *buffer = (char *) malloc(10);
				free(buffer);
				switch (i) {
				case 1:
					n = 2;
				case 2:
					n = 3;
					break;
				default:
					break;
				}
				switch (i) {
				default:
					break;
				}
				if (n > 2) {
					goto end;
				}
				strcpy(buffer, "x");
			end:
				return n;
			}
			#include "late.h"
			""";

	/** A second C++ file declaring the same extern object. */
	private static final String OTHER = """
			extern int shared_counter;
			void hook(void *, int size) {}

			int other_value(void)
			{
				return shared_counter;
			}
			""";

	/**
	 * A clean C++ file: a clause ending with a call of a function declared not to return (in a header), or with a
	 * nested switch whose clauses all end (its default with a failing assert), is terminated; the header's extern
	 * declaration, included here, counts for the header alone.
	 */
	private static final String CLEAN = """
			#include "fail.h"

			static int twice(int value);

			static int twice(int value)
			{
				return value * 2;
			}

			int compute(int code)
			{
				int result = 0;
				switch (code) {
				case 1:
					result = twice(code);
					break;
				case 2:
					fail_hard(code);
				case 3:
					switch (result) {
					case 0:
						return 0;
					default:
						assert(0);
					}
				default:
					result = extern_in_header;
					break;
				}
				return result;
			}
			""";

	/** Runs the analyzer with an unwanted call configured: each check reports once, the clean file nothing. */
	@Test
	void reportsEachCheckOnceAndNothingOnCleanFile(@TempDir Path folder) throws Exception {
		Files.writeString(folder.resolve("bad.cpp"), BAD);
		Files.writeString(folder.resolve("other.cpp"), OTHER);
		Files.writeString(folder.resolve("late.h"), "#define LATE 1\n");
		Files.writeString(folder.resolve("clean.cpp"), CLEAN);
		Files.writeString(folder.resolve("box.hpp"),
				"int before;\n#include <vector>\ntemplate <typename T> struct Box { T value; };\n");
		Files.writeString(folder.resolve("fail.h"), """
				extern int extern_in_header;
				void fail_hard(int code) __attribute__((noreturn));
				""");
		Path options = folder.resolve("options.tsv");
		Files.writeString(options, "Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value\n"
				+ "cqse-cpp-unwanted-method-calls\tC/C++ Unwanted Methods\tUnwanted\tCalls to avoid\tSTRING\tstrcpy,gets\n");
		String bad = folder.resolve("bad.cpp").toString().replace('\\', '/');
		String other = folder.resolve("other.cpp").toString().replace('\\', '/');
		assertThat(new CheckRunner(options, null).analyze(List.of(folder))).containsExactly(
				bad + ":3: [Multiple declarations of extern objects/functions] Multiple declarations of shared_counter",
				bad + ":4: [Inconsistent linkage of a name] `mode` has conflicting linkage declarations",
				bad + ":5: [Inconsistent linkage of a name] `mode` has conflicting linkage declarations",
				bad + ":7: [Function not in prototype form] Not all parameter names are specified",
				bad + ":11: [Comments should not contain nested comments] Comment should not contain `//`",
				bad + ":12: [sizeof with side effects] Call to `sizeof()` contains operator with potential side effect",
				bad + ":13: [Manual memory management] Avoid manual memory management with `malloc`",
				bad + ":14: [Manual memory management] Avoid manual memory management with `free`",
				bad + ":16: [Switch clause not terminated by break] `case 1` has to be terminated unconditionally",
				bad + ":24: [Switch with a single execution path] `switch` has only one possible execution path",
				bad + ":29: [Use of goto] Statement `goto` should not be used",
				bad + ":31: [Unwanted method calls] Method `strcpy` should not be called",
				bad + ":35: [Include directive preceded by code] Includes shall only be preceded by preprocessor statements or comments",
				other + ":1: [Multiple declarations of extern objects/functions] Multiple declarations of shared_counter",
				other + ":2: [Function not in prototype form] Not all parameter names are specified");
	}

	/**
	 * A header's code is reported in the header alone, not again in each C++ file including it; a statement that a
	 * macro expands to whole is not reported either (the FILTERED view drops the preprocessor's entities).
	 */
	@Test
	void reportsIncludedHeaderOnceAtItsLines(@TempDir Path folder) throws Exception {
		Files.writeString(folder.resolve("tap.hpp"), """
				inline int tap(int x) {
					if (x) goto done;
					free(0);
				done:
					return 0;
				}
				""");
		Files.writeString(folder.resolve("user.cpp"), "#include \"tap.hpp\"\nint user() { return tap(1); }\n");
		Files.writeString(folder.resolve("other.cpp"), """
				#include "tap.hpp"
				#define RELEASE(p) free(p);
				int other(char *p) { RELEASE(p) free(p); return tap(2); }
				""");
		String header = folder.resolve("tap.hpp").toString().replace('\\', '/');
		String other = folder.resolve("other.cpp").toString().replace('\\', '/');
		assertThat(new CheckRunner(null, null).analyze(List.of(folder))).containsExactly(
				other + ":3: [Manual memory management] Avoid manual memory management with `free`",
				header + ":2: [Use of goto] Statement `goto` should not be used",
				header + ":3: [Manual memory management] Avoid manual memory management with `free`");
	}

	/** The generator prints the MISRA C:2012, AUTOSAR C++14 and MAAB 2019b rules with the checks that implement them. */
	@Test
	void printsRulesetMapping() {
		PrintStream standardOutput = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
		try {
			RulesetMappingGenerator.main(new String[0]);
		} finally {
			System.setOut(standardOutput);
		}
		assertThat(output.toString(StandardCharsets.UTF_8).replace("\r", "")).contains("""
				# MISRA C:2012

				## 3.1: The character sequences /* and // shall not be used within a comment
					- Comments should not contain nested comments

				## 8.5: An external object or function shall be declared once in one and only one file
					- Multiple declarations of extern objects/functions

				## 15.1: The goto statement should not be used
					- cqse-go-to
				""", """
				# AUTOSAR C++14

				## M3-2-4: An identifier with external linkage shall have exactly one definition
					- Multiple declarations of extern objects/functions

				## A6-6-1: The goto statement shall not be used
					- cqse-go-to
				""", """
				## db_0042: Usage of Inport and Outport blocks
					- Check position of Inport and Outport blocks
				""");
	}
}
