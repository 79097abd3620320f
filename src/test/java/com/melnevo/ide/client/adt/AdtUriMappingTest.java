/*
 * Checks how AdtUriMapping.getMelnevoName turns ADT URIs into paths under a type folder such as
 * CLAS, FUGR, PROG or DOMA, with null as the second argument throughout; each result is an
 * Optional holding the path, or empty for a URI it does not recognise.
 */
package com.melnevo.ide.client.adt;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/** Tests the mapping of ADT URIs to Melnevo paths. */
class AdtUriMappingTest {

	/** Classes, namespaced classes, class includes (padded names) and function groups map to their paths. */
	@Test
	void mapsAdtUris() {
		assertThat(AdtUriMapping.getMelnevoName("/sap/bc/adt/oo/classes/zcl_foo/source/main", null))
				.hasValue("CLAS/ZCL_FOO.abap");
		// The URL-encoded slashes (%2f) around a namespace come out as exclamation marks around
		// the upper-cased namespace.
		assertThat(AdtUriMapping.getMelnevoName("/sap/bc/adt/oo/classes/%2fnsp%2fcl_bar/source/main", null))
				.hasValue("CLAS/!NSP!CL_BAR.abap");
		// An include gets the class name as a folder, then the class name padded with '=' before
		// its suffix.
		assertThat(AdtUriMapping.getMelnevoName("/sap/bc/adt/oo/classes/zcl_foo/includes/testclasses", null))
				.hasValue("CLAS/ZCL_FOO/ZCL_FOO=======================CCAU.abap");
		assertThat(AdtUriMapping.getMelnevoName("/sap/bc/adt/functions/groups/zfg/includes/lzfgtop/source/main",
				null)).hasValue("FUGR/ZFG/LZFGTOP.abap");
		assertThat(AdtUriMapping.getMelnevoName("/sap/bc/adt/functions/groups/%2fnsp%2ffg/source/main", null))
				.hasValue("FUGR/!NSP!FG/!NSP!SAPLFG.abap");
		assertThat(AdtUriMapping.getMelnevoName("/sap/bc/adt/programs/includes/zinc/source/main", null))
				.hasValue("PROG/ZINC.abap");
		assertThat(AdtUriMapping.getMelnevoName("/sap/bc/adt/ddic/domains/zdom/source/main", null))
				.hasValue("DOMA/ZDOM.abap_ddic");
		assertThat(AdtUriMapping.getMelnevoName("/sap/bc/adt/unknown/x", null)).isEmpty();
	}
}
