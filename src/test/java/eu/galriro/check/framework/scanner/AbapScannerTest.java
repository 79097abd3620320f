package eu.galriro.check.framework.scanner;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests the ABAP and ABAP CDS scanner. */
class AbapScannerTest {

	/** Returns the tokens of the text as <code>TYPE text</code>. */
	private static List<String> scan(String text, ELanguage language) {
		return ScannerUtils.getTokens(text, language).stream().map(token -> token.getType() + " " + token.getText())
				.toList();
	}

	/** Scans comments, keywords, names with components, literals and operators of ABAP. */
	@Test
	void scansAbap() {
		assertThat(scan("*\"--\nIF sy-uname EQ 'it''s'. \" why\n  lo->m( /ns/x-a ).\n  x = y * 2.", ELanguage.ABAP))
				.containsExactly("TRADITIONAL_COMMENT *\"--\n", "IF IF", "IDENTIFIER sy-uname", "EQ EQ",
						"CHARACTER_LITERAL 'it''s'", "DOT .", "END_OF_LINE_COMMENT \" why", "IDENTIFIER lo",
						"POINTERTO ->", "IDENTIFIER m", "LPAREN (", "IDENTIFIER /ns/x-a", "RPAREN )", "DOT .",
						"IDENTIFIER x", "EQ =", "IDENTIFIER y", "MULT *", "INTEGER_LITERAL 2", "DOT .");
		assertThat(ScannerUtils.getTokens("* a\n\nclass-data `s`.", ELanguage.ABAP).get(1).getLineNumber()).isEqualTo(3);
	}

	/** Scans annotations, enumeration values, string literals, keywords and comments of ABAP CDS. */
	@Test
	void scansAbapCds() {
		assertThat(scan("@A.b: #CHECK -- c\ndefine role R { grant select on V where x = 'y' and true; } /* d */",
				ELanguage.ABAP_CDS)).containsExactly("AT_OPERATOR @", "IDENTIFIER A", "DOT .", "IDENTIFIER b",
						"COLON :", "IDENTIFIER #CHECK", "END_OF_LINE_COMMENT -- c", "DEFINE define", "ROLE role",
						"IDENTIFIER R", "LBRACE {", "GRANT grant", "SELECT select", "ON on", "IDENTIFIER V",
						"WHERE where", "IDENTIFIER x", "EQ =", "STRING_LITERAL 'y'", "AND and", "BOOLEAN_LITERAL true",
						"SEMICOLON ;", "RBRACE }", "TRADITIONAL_COMMENT /* d */");
	}
}
