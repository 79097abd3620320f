package eu.galriro.check.framework.scanner;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/** Tests the Python and the SQL-like scanners through {@link ScannerUtils}. */
class PythonAndSqlLikeScannerTest {

	/**
	 * Python: EOL ends logical lines but not those continued in brackets or by a backslash, a
	 * DEDENT follows the EOL of each block's last line, and only triple-quoted strings are
	 * multi-line string literals. Comments stay in the stream.
	 */
	@Test
	void scansPythonBlocks() {
		assertTokens(ELanguage.PYTHON, "if (a,\n    b) :\n    x = '''d\n''' # c\n    y = \\\n 'e'\nz\n",
				"IF if", "LPAREN (", "IDENTIFIER a", "COMMA ,", "IDENTIFIER b", "RPAREN )", "COLON :", "EOL \n",
				"IDENTIFIER x", "EQ =", "MULTILINE_STRING_LITERAL '''d\n'''", "END_OF_LINE_COMMENT # c", "EOL \n",
				"IDENTIFIER y", "EQ =", "STRING_LITERAL 'e'", "EOL \n", "DEDENT ", "IDENTIFIER z", "EOL \n");
		assertThat(ScannerUtils.getTokens("def f():\n  if x:\n    return\n", ELanguage.PYTHON))
				.extracting(token -> token.getType() + "@" + token.getLineNumber()).endsWith("RETURN@3", "EOL@3",
						"DEDENT@3", "DEDENT@3");
	}

	/** PL/SQL: keywords in any case, concatenation, escaped quotes, ranges and both comment forms. */
	@Test
	void scansSql() {
		assertTokens(ELanguage.PLSQL, "Select 'it''s' || x -- c\nFROM t /* d */ WHERE i IN 1..2;", "SELECT Select",
				"STRING_LITERAL 'it''s'", "CONCATENATION ||", "IDENTIFIER x", "END_OF_LINE_COMMENT -- c", "FROM FROM",
				"IDENTIFIER t", "TRADITIONAL_COMMENT /* d */", "WHERE WHERE", "IDENTIFIER i", "IN IN",
				"INTEGER_LITERAL 1", "DOTDOT ..", "INTEGER_LITERAL 2", "SEMICOLON ;");
	}

	/** Asserts that the code scans to tokens described as "TYPE text". */
	private static void assertTokens(ELanguage language, String code, String... expected) {
		assertThat(ScannerUtils.getTokens(code, language)).extracting(token -> token.getType() + " " + token.getText())
				.containsExactly(expected);
	}
}
