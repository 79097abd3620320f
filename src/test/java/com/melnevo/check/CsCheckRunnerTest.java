/*
 * Checks that CheckRunner, with neither TSV given, reports nothing on a C# file full of newer
 * constructs. It also checks that the runner reports one finding per check, in a fixed order, on a
 * file built to trip six C# checks. One runner instance is reused for both analyze calls.
 */
package com.melnevo.check;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the analyzer's start on a C# file made to trigger each C# check once, and on a clean C# file. */
class CsCheckRunnerTest {

	/** A file with findings. */
	private static final String SAMPLE = """
			using System;

			namespace Demo
			{
			    public class Bad
			    {
			        private bool flag = true;

			        public bool TryGet(int key, out string value)
			        {
			            value = "a".ToString();
			            if (flag == true)
			            {
			                goto done;
			            }
			            try { Console.WriteLine(value); }
			            catch (NullReferenceException e) { Console.WriteLine(e); }
			        done:
			            return true; // see /* here */
			        }
			    }
			}
			""";

	/** A file without findings: nullable bools, properties, lambdas, switch expressions and more. */
	private static final String CLEAN = """
			using System.Linq;
			using Alias = System.Collections.Generic;

			namespace Demo.Clean;

			public sealed partial class Clean : IDisposable
			{
			    private readonly List<int> items = new List<int> { 1, 2, 3 };
			    public int Count => items.Count;
			    public string Name { get; private set; } = "x";
			    public int this[int i] { get { return items[i]; } }
			    public event EventHandler Changed;

			    public Clean(int x) : base() { }

			    public int Sum(bool? flag)
			    {
			        bool? nullable = flag;
			        if (nullable == true) { return 0; }
			        foreach (var item in items.Where(x => x > 1)) { Console.WriteLine(item.ToString()); }
			        using (var stream = new System.IO.MemoryStream()) { lock (this) { } }
			        int Twice(int y) => y * 2;
			        var result = items.Select(x => Twice(x)).Sum();
			        return result switch { 0 => 1, _ => result };
			    }

			    public void Dispose() { }

			    public static Clean operator +(Clean a, Clean b) => a;
			}

			public enum Color { Red, Green = 2, Blue }
			public delegate void Handler(object sender, EventArgs e);
			public record Point(int X, int Y);
			""";

	/** Runs the analyzer on both files. */
	@Test
	void findsIssuesInCsFiles(@TempDir Path folder) throws Exception {
		Path sample = folder.resolve("Bad.cs");
		Files.writeString(sample, SAMPLE);
		Path clean = folder.resolve("Clean.cs");
		Files.writeString(clean, CLEAN);
		// With no options or mappings file, only the checks that are on by default run.
		CheckRunner runner = new CheckRunner(null, null);
		// The clean file is analyzed alone. Constructs such as a bool? compared with true,
		// expression-bodied members, local functions and switch expressions must not be mistaken
		// for the patterns the sample trips.
		assertThat(runner.analyze(List.of(clean))).isEmpty();

		// The path uses forward slashes whatever the platform separator, to match the finding
		// text.
		String path = sample.toString().replace('\\', '/');
		assertThat(runner.analyze(List.of(sample))).containsExactly(
				path + ":9: [Avoid using `out` on parameters] Avoid using `out` on parameters",
				path + ":11: [cqse-to-string-call-on-string] Superfluous `ToString()` call",
				path + ":12: [cqse-equality-test-with-boolean-literal] Avoid comparisons to boolean literals",
				path + ":14: [Use of goto] Statement `goto` should not be used",
				path + ":17: [cqse-catch-null-pointer-exception] Catch clause catches `NullReferenceException`",
				path + ":19: [Comments should not contain nested comments] Comment should not contain `/*`");
	}
}
