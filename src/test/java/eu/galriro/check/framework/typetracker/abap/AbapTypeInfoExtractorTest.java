/*
 * Builds a file context from ABAP source, finds the WRITE statement in its filtered syntax tree
 * and asks the type resolution for the lookup scoped at that statement. The method's parameter is
 * declared only in the class DEFINITION, while the body with its DATA lines sits in the
 * IMPLEMENTATION. So the lookup must join both parts to see all three names.
 */
package eu.galriro.check.framework.typetracker.abap;

import static org.assertj.core.api.Assertions.assertThat;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.TokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;

import org.junit.jupiter.api.Test;

/** Tests the ABAP type tracking through a file's context. */
class AbapTypeInfoExtractorTest {

	/** Finds local variables, structures and the parameters declared for an implemented method. */
	@Test
	void resolvesLocalVariablesAndDeclaredParameters() throws Exception {
		TokenElementContext context = new TokenElementContext("c.abap", ELanguage.ABAP, """
				CLASS c DEFINITION.
				  PUBLIC SECTION.
				    METHODS run IMPORTING iv_a TYPE string.
				ENDCLASS.
				CLASS c IMPLEMENTATION.
				  METHOD run.
				    DATA lv_ok TYPE REF TO zcl_x.
				    DATA BEGIN OF ls_s.
				    IF lv_ok IS BOUND.
				      WRITE iv_a.
				    ENDIF.
				  ENDMETHOD.
				ENDCLASS.
				""");
		// Picks the entity by its lowercase subtype "write"; getFirst throws if no entity matches,
		// so the test fails there rather than at the asserts.
		ShallowEntity write = ShallowEntityTraversalUtils.selectEntities(
				context.getAbstractSyntaxTree(ECodeViewOption.FILTERED), entity -> "write".equals(entity.getSubtype()))
				.getFirst();
		ScopedTypeLookup lookup = context.getTypeResolution(ECodeViewOption.FILTERED).getTypeLookup(write);
		// containsExactlyInAnyOrder fails on any extra visible name as well as on a missing one.
		assertThat(lookup.getAllVariables()).containsExactlyInAnyOrder("iv_a", "lv_ok", "ls_s");
		assertThat(lookup.getTypeInfo("iv_a").getTypeName()).isEqualTo("string");
		// From "TYPE REF TO zcl_x" only the referenced class name is kept as the type, not the REF
		// TO words.
		assertThat(lookup.getTypeInfo("lv_ok").getTypeName()).isEqualTo("zcl_x");
		// "DATA BEGIN OF ls_s" has no TYPE clause, so the extractor's constant for structured data
		// is expected instead of a written type name.
		assertThat(lookup.getTypeInfo("ls_s").getTypeName()).isEqualTo(AbapTypeInfoExtractor.STRUCTURED_DATATYPE);
	}
}
