package eu.galriro.check.framework.shallowparser.languages.javascript;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserTestBase;

import org.junit.jupiter.api.Test;

/** Tests the {@link JavaScriptShallowParser}. */
class JavaScriptShallowParserTest extends ShallowParserTestBase {

	/**
	 * Parses statements that end at line breaks unless an operator continues them, a class with a
	 * method and a field, and a statement with an arrow function argument whose body holds an if,
	 * an else and a statement ending at a line break; the last statement ends at the end of the
	 * file without a semicolon.
	 */
	@Test
	void parsesStatementsWithoutSemicolons() {
		assertTopLevelParsedTo("""
				const a = 1
				let b = a
				  + 2
				export default class Shape extends Base {
				  static create(size) { return new Shape(size) }
				  area = 0;
				}
				button.on('click', () => {
				  if (b) go(); else stop()
				  done()
				})""", """
				STATEMENT: simple statement: const (lines 1-1)
				STATEMENT: simple statement: let (lines 2-3)
				TYPE: class: Shape (lines 4-7)
				  METHOD: method: create (lines 5-5)
				    STATEMENT: simple statement: return (lines 5-5)
				  ATTRIBUTE: attribute: area (lines 6-6)
				STATEMENT: simple statement: button (lines 8-11)
				  METHOD: lambda: null (lines 8-11)
				    STATEMENT: if: null (lines 9-9)
				      STATEMENT: simple statement: go (lines 9-9)
				    STATEMENT: else: null (lines 9-9)
				      STATEMENT: simple statement: stop (lines 9-9)
				    STATEMENT: simple statement: done (lines 10-10)
				""");
	}

	/** {@inheritDoc} */
	@Override
	protected ELanguage getLanguage() {
		return ELanguage.JAVASCRIPT;
	}
}
