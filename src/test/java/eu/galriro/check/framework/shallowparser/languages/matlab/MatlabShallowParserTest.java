package eu.galriro.check.framework.shallowparser.languages.matlab;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserTestBase;

import org.junit.jupiter.api.Test;

/** Tests the {@link MatlabShallowParser}. */
class MatlabShallowParserTest extends ShallowParserTestBase {

	/** {@inheritDoc} */
	@Override
	protected ELanguage getLanguage() {
		return ELanguage.MATLAB;
	}

	/**
	 * Functions with end hold their statements; if, elseif and else are siblings, the cases are children of the
	 * switch; an <code>end</code> within brackets ends nothing; a one-line for ends with its end.
	 */
	@Test
	void parsesFunctionsWithEndAndControlStatements() {
		assertTopLevelParsedTo("""
				function [a, b] = main(u)
				  if u > 0
				    a = x(end);
				  elseif u < 0
				    switch u
				      case -1
				        a = 1;
				      otherwise
				        try
				          a = f(u);
				        catch e
				        end
				    end
				  else
				    for i = 1:3, a = a + i; end
				  end
				end
				function helper
				end
				""", """
				METHOD: function: main (lines 1-17)
				  STATEMENT: if: null (lines 2-4)
				    STATEMENT: simple statement: a (lines 3-3)
				  STATEMENT: elseif: null (lines 4-14)
				    STATEMENT: switch: null (lines 5-13)
				      STATEMENT: case: null (lines 6-8)
				        STATEMENT: simple statement: a (lines 7-7)
				      STATEMENT: otherwise: null (lines 8-13)
				        STATEMENT: try: null (lines 9-11)
				          STATEMENT: simple statement: a (lines 10-10)
				        STATEMENT: catch: null (lines 11-12)
				  STATEMENT: else: null (lines 14-16)
				    STATEMENT: for: null (lines 15-15)
				      STATEMENT: simple statement: a (lines 15-15)
				METHOD: function: helper (lines 18-19)
				""");
	}

	/** Functions without end end before the next function; statements of a script stand at the top level. */
	@Test
	void parsesFunctionsWithoutEndAndScripts() {
		assertTopLevelParsedTo("x = 1; disp(x)\nfunction y = f(v)\ny = v';\nfunction g\nwhile 1, end\n", """
				STATEMENT: simple statement: x (lines 1-1)
				STATEMENT: simple statement: disp (lines 1-1)
				METHOD: function: f (lines 2-4)
				  STATEMENT: simple statement: y (lines 3-3)
				METHOD: function: g (lines 4-6)
				  STATEMENT: while: null (lines 5-5)
				""");
	}
}
