/*
 * Writes five sample files into one folder and five clean files into another, one of each per
 * language: PL/SQL, ESQL, SQLScript in .hdbprocedure, Python and JavaScript. A single CheckRunner
 * built with a mappings TSV then analyzes each folder. The clean folder must give no findings, and
 * the sample folder must give exactly the listed findings in the listed order. The write helper
 * wraps the checked IOException in an unchecked one so it can be called from the forEach lambdas.
 */
package com.melnevo.check;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests the analyzer's start on PL/SQL, ESQL, SQLScript, Python and JavaScript files made to trigger
 * each of their checks once, and on clean files of these languages.
 */
class SqlPythonJavaScriptCheckRunnerTest {

	/** The files with findings, by name. */
	private static final Map<String, String> SAMPLES = Map.of("orders.sql", """
			CREATE OR REPLACE FUNCTION get_total(p_id IN NUMBER) RETURN NUMBER IS
			  v_total NUMBER := 0;
			  CURSOR c_orders IS SELECT * FROM orders WHERE customer = get_customer(p_id);
			BEGIN
			  SELECT a, b, c, d, e, f INTO v_total FROM items WHERE id = p_id;
			  IF v_total > 0 THEN
			    v_total := v_total || 'x';
			    RETURN v_total;
			  END IF;
			  RETURN 0;
			EXCEPTION
			  WHEN OTHERS THEN
			    RAISE;
			END get_total;
			/
			""", "flow.esql", """
			BROKER SCHEMA com.example
			CREATE COMPUTE MODULE Flow_Compute
			  CREATE PROCEDURE Enrich(INOUT root REFERENCE, IN name CHARACTER)
			  BEGIN
			    SET name = 'x';
			  END;
			END MODULE;
			""", "report.hdbprocedure", """
			PROCEDURE "app"."report" (IN p_id INT, OUT ot_result TABLE (id INT))
			  LANGUAGE SQLSCRIPT READS SQL DATA AS
			BEGIN
			  ot_result = SELECT id FROM items WHERE price = SELECT MAX(price) FROM items;
			END;
			""", "shapes.py", """
			class Shape(object):
			    'A shape.'

			    def area(self, list):
			        if (len(list) > 2):
			            return 1
			        return 0


			def outer(x):
			    def inner(y):
			        return y
			    return inner(x)
			""", "app.js", """
			function show(items) {
			  console.log(items.length)
			  items.forEach(function (item) {
			    render(item)
			  });
			}
			""");

	/** The files without findings, by name. */
	private static final Map<String, String> CLEAN_FILES = Map.of("clean.sql", """
			CREATE PROCEDURE log_it(p_msg IN VARCHAR2) IS
			BEGIN
			  INSERT INTO log_table (msg) VALUES (p_msg);
			  UPDATE log_table SET due = DATE '2024-01-01' + 30;
			  FOR r IN (SELECT id FROM t) LOOP
			    UPDATE t SET x = 1 WHERE id = r.id;
			  END LOOP;
			END;
			/
			CREATE FUNCTION outer_f RETURN NUMBER IS
			  FUNCTION inner_f RETURN NUMBER IS
			  BEGIN
			    RETURN 1;
			  END inner_f;
			BEGIN
			  RETURN inner_f;
			END outer_f;
			""", "clean.esql", """
			CREATE COMPUTE MODULE Clean_Compute
			  CREATE FUNCTION Main() RETURNS BOOLEAN
			  BEGIN
			    RETURN TRUE;
			  END;
			END MODULE;
			""", "clean.hdbprocedure", """
			PROCEDURE clean (OUT ot_result TABLE (id INT)) AS
			BEGIN
			  ot_result = SELECT id FROM items WHERE id IN (SELECT id FROM other) UNION SELECT 1 FROM dummy;
			END;
			""", "clean.py", """
			def add(a, b):
			    \"""Adds two numbers.\"""
			    (a + b).bit_length()
			    return a + b
			""", "clean.js", """
			export function sum(values) {
			  let total = 0;
			  for (const value of values) {
			    total += value
			  }
			  return values.indexOf(total)
			}
			""");

	/** Runs the analyzer with a mapping that switches on the two checks that are off by default. */
	@Test
	void findsIssuesInSqlPythonAndJavaScriptFiles(@TempDir Path folder) throws Exception {
		// Separate folders let each analyze call see only one group of files.
		Path samples = Files.createDirectory(folder.resolve("samples"));
		SAMPLES.forEach((name, code) -> write(samples.resolve(name), code));
		Path clean = Files.createDirectory(folder.resolve("clean"));
		CLEAN_FILES.forEach((name, code) -> write(clean.resolve(name), code));
		Path mappings = folder.resolve("mappings.tsv");
		// Both rows leave the readable name empty, so those findings appear under their tool IDs.
		Files.writeString(mappings, "ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\n"
				+ "Prefer JOIN over Get_\t\tEfficiency\tRuntime Performance\tYELLOW\n"
				+ "Google Closure Method Check\t\tCorrectness\tCompatibility\tYELLOW\n");
		// The runner with the mappings serves both folders.
		CheckRunner runner = new CheckRunner(null, mappings);
		// The clean files contain code close to the samples', such as a nested PL/SQL function, a
		// parenthesized sub-query, a for-of loop and a triple-quoted doc-string, and none of it
		// may trip a check.
		assertThat(runner.analyze(List.of(clean))).isEmpty();

		// The trailing slash lets each expected string append just the file name.
		String path = samples.toString().replace('\\', '/') + "/";
		assertThat(runner.analyze(List.of(samples))).containsExactly(
				path + "app.js:2: [Javascript Unwanted Method Calls] Method `console.log` should not be called",
				path + "app.js:3: [Google Closure Method Check] `forEach()` should be replaced with `goog.array.forEach()`",
				path + "flow.esql:3: [Avoid using `inout` on parameters] Avoid using `inout` on parameters",
				path + "orders.sql:1: [Multiple RETURN statements in function] Function `get_total` should not contain more than one `RETURN` statement",
				path + "orders.sql:3: [Prefer JOIN over Get_] Get_ function in WHERE clause",
				path + "orders.sql:3: [SELECT * FROM] Usage of `SELECT * FROM xxx` should be avoided",
				path + "orders.sql:5: [Too many columns in plain SQL SELECT] Plain `SQL SELECT` with 6 columns",
				path + "orders.sql:7: [Literal concatenation at runtime] Avoid concatenation of literals using `||`  at runtime.",
				path + "report.hdbprocedure:4: [Search for sub-queries without parentheses] Missing parantheses around sub-query in SQL statement.",
				path + "shapes.py:2: [Enclose doc-strings in triple quotes] Documentation strings have to be enclosed in triple quotes",
				path + "shapes.py:4: [Do not shadow built-ins] Built-in name 'list' must not be used!",
				path + "shapes.py:5: [Redundant parentheses check] Redundant parentheses",
				path + "shapes.py:11: [Do not nest function definitions] Function `inner` nested in `outer`");
	}

	/** Writes the file. */
	private static void write(Path file, String content) {
		// Files.writeString writes UTF-8 and creates the file or truncates an existing one.
		try {
			Files.writeString(file, content);
		} catch (IOException e) {
			// The cause is kept, so a write failure still shows the original IOException.
			throw new UncheckedIOException(e);
		}
	}
}
