package eu.galriro.check.framework.shallowparser.languages.plsql;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserTestBase;

import org.junit.jupiter.api.Test;

/** Tests the {@link PlsqlShallowParser}. */
class PlsqlShallowParserTest extends ShallowParserTestBase {

	/**
	 * Parses a package body with a cursor, a forward declaration and a function with a labeled
	 * loop, a case whose when and else are siblings, and an if whose elsif and else are siblings;
	 * then an anonymous block with a declaration section, between SQL*Plus slashes, and a trigger.
	 */
	@Test
	void parsesPackageAndBlock() {
		assertTopLevelParsedTo("""
				CREATE PACKAGE BODY pkg AS
				  CURSOR c IS SELECT id FROM t;
				  PROCEDURE p(x IN NUMBER);
				  FUNCTION f RETURN NUMBER IS
				  BEGIN
				    <<outer>>
				    LOOP
				      EXIT WHEN x > 1;
				    END LOOP outer;
				    CASE x WHEN 1 THEN RETURN 1; ELSE NULL; END CASE;
				    IF x THEN NULL; ELSIF y THEN NULL; ELSE RETURN 2; END IF;
				  END f;
				END pkg;
				/
				DECLARE
				  v NUMBER;
				BEGIN
				  DELETE FROM t;
				END;
				/
				CREATE TRIGGER trg BEFORE INSERT ON t FOR EACH ROW
				BEGIN
				  :NEW.id := 1;
				END;
				""", """
				TYPE: package: pkg (lines 1-13)
				  ATTRIBUTE: cursor: c (lines 2-2)
				  METHOD: procedure: p (lines 3-3)
				  METHOD: function: f (lines 4-12)
				    STATEMENT: loop: null (lines 7-9)
				      STATEMENT: simple statement: EXIT (lines 8-8)
				    STATEMENT: case: null (lines 10-10)
				      STATEMENT: when: null (lines 10-10)
				        STATEMENT: return: null (lines 10-10)
				      STATEMENT: else: null (lines 10-10)
				        STATEMENT: simple statement: NULL (lines 10-10)
				    STATEMENT: if: null (lines 11-11)
				      STATEMENT: simple statement: NULL (lines 11-11)
				      STATEMENT: elsif: null (lines 11-11)
				        STATEMENT: simple statement: NULL (lines 11-11)
				      STATEMENT: else: null (lines 11-11)
				        STATEMENT: return: null (lines 11-11)
				STATEMENT: block: null (lines 15-19)
				  ATTRIBUTE: variable: v (lines 16-16)
				  STATEMENT: SQL: delete (lines 18-18)
				METHOD: trigger: trg (lines 21-24)
				  STATEMENT: simple statement: : (lines 23-23)
				""");
	}

	/** {@inheritDoc} */
	@Override
	protected ELanguage getLanguage() {
		return ELanguage.PLSQL;
	}
}
