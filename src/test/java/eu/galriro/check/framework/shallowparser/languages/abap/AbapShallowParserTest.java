/*
 * Checks the ABAP and ABAP CDS shallow parsers by scanning source text, dropping comment tokens,
 * parsing the remaining tokens at top level and comparing the joined string form of the resulting
 * entities with an expected outline. Both tests share the parse helper. Judging by the expected
 * text, each entity prints one line with its kind, subtype, name and line range, and its children
 * follow indented beneath it. The comparison is exact, so any change to entity naming, nesting or
 * line counting fails it.
 */
package eu.galriro.check.framework.shallowparser.languages.abap;

import static org.assertj.core.api.Assertions.assertThat;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Tests the ABAP and ABAP CDS shallow parsers. */
class AbapShallowParserTest {

	/** Returns the parsed entities of the text. */
	private static String parse(String text, ELanguage language) throws Exception {
		// Comment tokens are removed before parsing, so the parser sees only code tokens. The
		// entity strings are joined with no separator, so each entity's string must end its own
		// line for the expected text block to match.
		return ShallowParserFactory.createParser(language)
				.parseTopLevel(ScannerUtils.getTokens(text, language).stream()
						.filter(token -> !TokenUtils.isCommentToken(token)).toList())
				.stream().map(ShallowEntity::toString).collect(Collectors.joining());
	}

	/** Parses classes, methods, forms, blocks with their branches, loops and statements. */
	@Test
	void parsesAbap() throws Exception {
		// The expected outline shows several cases. DEFINITION DEFERRED stays a plain class
		// statement with no name. IF, ELSEIF and ELSE are siblings, each holding its own
		// statements. SELECT SINGLE has no body, while SELECT with ENDSELECT holds the EXIT. A
		// stray ENDIF at the top level becomes a statement of its own.
		assertThat(parse("""
				DATA g TYPE i.
				CLASS c DEFINITION DEFERRED.
				CLASS c DEFINITION.
				  PUBLIC SECTION.
				    METHODS m.
				ENDCLASS.
				CLASS c IMPLEMENTATION.
				  METHOD m.
				    IF a = 1. x = 1. ELSEIF b = 2. ELSE. WRITE x. ENDIF.
				    CASE a. WHEN 1. EDITOR-CALL FOR r. WHEN OTHERS. ENDCASE.
				    TRY. o->m( ). CATCH cx. CLEANUP. ENDTRY.
				    SELECT SINGLE * FROM t INTO w.
				    SELECT * FROM t INTO w. EXIT. ENDSELECT.
				  ENDMETHOD.
				ENDCLASS.
				FORM f. LOOP AT t INTO w. EXEC SQL. x ENDEXEC. ENDLOOP. ENDFORM.
				ENDIF.
				""", ELanguage.ABAP)).isEqualTo("""
				ATTRIBUTE: data: g (lines 1-1)
				STATEMENT: class: null (lines 2-2)
				TYPE: class definition: c (lines 3-6)
				  META: section: public (lines 4-4)
				  METHOD: method declaration: m (lines 5-5)
				TYPE: class implementation: c (lines 7-15)
				  METHOD: method implementation: m (lines 8-14)
				    STATEMENT: if: null (lines 9-9)
				      STATEMENT: simple statement: null (lines 9-9)
				    STATEMENT: elseif: null (lines 9-9)
				    STATEMENT: else: null (lines 9-9)
				      STATEMENT: write: null (lines 9-9)
				    STATEMENT: case: null (lines 10-10)
				      STATEMENT: when: null (lines 10-10)
				        STATEMENT: editor-call: null (lines 10-10)
				      STATEMENT: when: null (lines 10-10)
				    STATEMENT: try: null (lines 11-11)
				      STATEMENT: simple statement: null (lines 11-11)
				    STATEMENT: catch: null (lines 11-11)
				    STATEMENT: cleanup: null (lines 11-11)
				    STATEMENT: select: null (lines 12-12)
				    STATEMENT: select: null (lines 13-13)
				      STATEMENT: exit: null (lines 13-13)
				METHOD: form: f (lines 16-16)
				  STATEMENT: loop: null (lines 16-16)
				    STATEMENT: native SQL: null (lines 16-16)
				STATEMENT: endif: null (lines 17-17)
				""");
	}

	/** Parses annotations and the definitions of ABAP CDS. */
	@Test
	void parsesAbapCds() throws Exception {
		// The three texts are parsed separately and their results are concatenated, so line
		// numbering restarts at 1 for V and R. Annotation names come out lowercased, and those
		// followed by a colon value are reported as annotations with value.
		assertThat(parse("""
				@AccessControl.authorizationCheck: #CHECK
				@UI.headerInfo: { typeName: 'Flight' }
				@Metadata.ignorePropagatedAnnotations
				define root view entity ZC_Flight provider contract transactional_query
				  as projection on ZI_Flight { key carrid }
				""", ELanguage.ABAP_CDS) + parse("define view V as select from t { a }", ELanguage.ABAP_CDS)
				+ parse("define role R { grant select on V; }", ELanguage.ABAP_CDS)).isEqualTo("""
						META: Annotation with value: accesscontrol.authorizationcheck (lines 1-1)
						META: Annotation with value: ui.headerinfo (lines 2-2)
						META: Annotation: metadata.ignorepropagatedannotations (lines 3-3)
						METHOD: View Entity Definition: ZC_Flight (lines 4-5)
						METHOD: View Definition: V (lines 1-1)
						METHOD: Access Control Definition: R (lines 1-1)
						""");
	}
}
