package eu.galriro.check.framework.scanner;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/** Tests the C-like scanners through {@link ScannerUtils} with short Java, C and C# snippets. */
class CLikeScannerTest {

	/**
	 * Java: comments, keyword, operator and hexadecimal literal; a backslash that ends the text inside a string ends
	 * the literal.
	 */
	@Test
	void scansJava() {
		assertTokens(ELanguage.JAVA, "/* c */ return x >= 0x1F; // done\ns = \"a\\", "TRADITIONAL_COMMENT /* c */",
				"RETURN return", "IDENTIFIER x", "GTEQ >=", "INTEGER_LITERAL 0x1F", "SEMICOLON ;",
				"END_OF_LINE_COMMENT // done", "IDENTIFIER s", "EQ =", "STRING_LITERAL \"a\\");
	}

	/** C: an include line, a continued define line, character literal and documentation comment. */
	@Test
	void scansC() {
		assertTokens(ELanguage.C, "#include <stdio.h>\n#define A \\\n 1\nint n = 'a' + 1; /** d */",
				"PREPROCESSOR_INCLUDE #include <stdio.h>", "PREPROCESSOR_DIRECTIVE #define A \\\n 1", "INT int",
				"IDENTIFIER n", "EQ =", "CHARACTER_LITERAL 'a'", "PLUS +", "INTEGER_LITERAL 1", "SEMICOLON ;",
				"DOCUMENTATION_COMMENT /** d */");
	}

	/**
	 * C#: preprocessor lines, verbatim string, null-coalescing operator and documentation comment; a backslash that
	 * ends the text inside an interpolated string ends the literal.
	 */
	@Test
	void scansCs() {
		assertTokens(ELanguage.CS, "#if DEBUG\nstring s = @\"a\"\"b\" ?? null; /// doc\n#endif\ns = $\"a\\",
				"PREPROCESSOR_DIRECTIVE #if DEBUG", "STRING string", "IDENTIFIER s", "EQ =",
				"STRING_LITERAL @\"a\"\"b\"", "NULL_COALESCING ??", "NULL_LITERAL null", "SEMICOLON ;",
				"DOCUMENTATION_COMMENT /// doc", "PREPROCESSOR_DIRECTIVE #endif", "IDENTIFIER s", "EQ =",
				"STRING_LITERAL $\"a\\");
	}

	/** Asserts that the code scans to tokens described as "TYPE text". */
	private static void assertTokens(ELanguage language, String code, String... expected) {
		assertThat(ScannerUtils.getTokens(code, language, "test.file"))
				.extracting(token -> token.getType() + " " + token.getText()).containsExactly(expected);
	}
}
