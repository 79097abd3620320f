package eu.galriro.check.framework.shallowparser.languages.gosu;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserTestBase;

import org.junit.jupiter.api.Test;

/**
 * Tests rules of the {@link GosuShallowParser} beyond those of
 * {@link eu.galriro.check.framework.shallowparser.GosuShallowParserTest}.
 */
class GosuShallowParserRulesTest extends ShallowParserTestBase {

	/**
	 * Parses a wildcard uses (whose "*" joins no lines), annotations, a using statement, a typed lambda and an
	 * expression continued on the next line after an operator.
	 */
	@Test
	void parsesUsesAnnotationsAndUsing() {
		assertTopLevelParsedTo("""
				uses java.util.*
				uses java.io.File
				@Deprecated
				class A {
				  @SuppressWarnings("x")
				  function f() : int {
				    using (var r = open()) {
				      r.read()
				    }
				    var add = \\ a : int, b : int -> a + b
				    return add(1, 2) +
				      3
				  }
				}""", """
				META: uses: java.util.* (lines 1-1)
				META: uses: java.io.File (lines 2-2)
				META: annotation: Deprecated (lines 3-3)
				TYPE: class: A (lines 4-14)
				  META: annotation: SuppressWarnings (lines 5-5)
				  METHOD: function: f (lines 6-13)
				    STATEMENT: using: null (lines 7-9)
				      STATEMENT: simple statement: r (lines 8-8)
				    STATEMENT: local variable: add (lines 10-10)
				      METHOD: lambda: null (lines 10-10)
				        STATEMENT: simple statement: a (lines 10-10)
				    STATEMENT: simple statement: return (lines 11-12)
				""");
	}

	/** {@inheritDoc} */
	@Override
	protected ELanguage getLanguage() {
		return ELanguage.GOSU;
	}
}
