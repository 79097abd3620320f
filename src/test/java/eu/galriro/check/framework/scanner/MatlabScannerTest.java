package eu.galriro.check.framework.scanner;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/** Tests the MATLAB scanner through {@link ScannerUtils}. */
class MatlabScannerTest {

	/**
	 * A quote after a name or bracket is a transposition, else a string; comments, block comments and continued
	 * lines (also right after a number); an EOL per line break and one at the end.
	 */
	@Test
	void scansTranspositionsStringsCommentsAndLineEnds() {
		assertThat(ScannerUtils.getTokens("x = a' + ['b' 1.5e3]; % c\n%{\nblock\n%}\ny ~= 2...\n  .^ 3", ELanguage.MATLAB)
				.stream().map(token -> token.getType() + " " + token.getText().replace("\n", "|") + " "
						+ token.getLineNumber()))
				.containsExactly("IDENTIFIER x 1", "EQ = 1", "IDENTIFIER a 1", "TRANSPOSE ' 1", "PLUS + 1",
						"LBRACK [ 1", "STRING_LITERAL 'b' 1", "FLOATING_POINT_LITERAL 1.5e3 1", "RBRACK ] 1",
						"SEMICOLON ; 1", "COMMENT % c 1", "EOL | 1", "COMMENT %{|block|%} 2", "EOL | 4",
						"IDENTIFIER y 5", "NOTEQ ~= 5", "INTEGER_LITERAL 2 5", "POWER .^ 6", "INTEGER_LITERAL 3 6",
						"EOL  6");
	}
}
