package eu.galriro.check.framework.shallowparser.languages.python;

import static org.assertj.core.api.Assertions.assertThat;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserTestBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.junit.jupiter.api.Test;

/** Tests the {@link PythonShallowParser}. */
class PythonShallowParserTest extends ShallowParserTestBase {

	/**
	 * Parses imports, a decorated class with an attribute and methods, compound statements with
	 * bodies on the header's line and in blocks, a statement continued in brackets and blocks
	 * closed by one dedent of two levels.
	 */
	@Test
	void parsesBlocksByIndentation() {
		assertTopLevelParsedTo("""
				import os.path
				@decorator(1)
				class Point(Base):
				    count = 0

				    async def move(self, dx):
				        if dx: return
				        elif dx > 1:
				            pass
				        else:
				            self.x = [i for i in
				                      range(dx)]
				    def scale(self): return 1
				x = 1
				""", """
				META: import: os (lines 1-1)
				META: decorator: decorator (lines 2-2)
				TYPE: class: Point (lines 3-13)
				  ATTRIBUTE: attribute: count (lines 4-4)
				  METHOD: method: move (lines 6-12)
				    STATEMENT: if: null (lines 7-7)
				      STATEMENT: simple statement: return (lines 7-7)
				    STATEMENT: elif: null (lines 8-9)
				      STATEMENT: simple statement: pass (lines 9-9)
				    STATEMENT: else: null (lines 10-12)
				      STATEMENT: simple statement: self (lines 11-12)
				  METHOD: method: scale (lines 13-13)
				    STATEMENT: simple statement: return (lines 13-13)
				STATEMENT: simple statement: x (lines 14-14)
				""");
	}

	/** The start tokens of a def and of a compound statement end with the header's colon. */
	@Test
	void endsStartTokensWithColon() {
		ShallowEntity method = parse("def f(x):\n    while x:\n        x -= 1\n", ELanguage.PYTHON, false).getFirst();
		assertThat(method.ownStartTokens()).extracting(IToken::getText).containsExactly("def", "f", "(", "x", ")", ":");
		assertThat(method.getChildren().getFirst().ownStartTokens()).extracting(IToken::getText)
				.containsExactly("while", "x", ":");
	}

	/** {@inheritDoc} */
	@Override
	protected ELanguage getLanguage() {
		return ELanguage.PYTHON;
	}
}
