/*
 * Writes ABAP and CDS sources into a temporary folder and runs a new CheckRunner over one
 * subfolder at a time, asserting the exact findings of each run. The ABAP subfolder is analyzed
 * once: the demo class should give one finding per ABAP check, and the clean report none. The CDS
 * subfolder is analyzed three times as files are added (the view alone, then with its role, then
 * with the service), so each CDS assertion depends on the files written before it.
 */
package eu.galriro.check.abap;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.check.CheckRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the analyzer on ABAP and ABAP CDS files: each ABAP and CDS check reports once, clean files nothing. */
class AbapChecksTest {

	/** An ABAP class with one finding of each ABAP check. */
	private static final String ABAP = """
			REPORT zdemo.
			CLASS lcl_a DEFINITION.
			  PUBLIC SECTION.
			    METHODS run.
			ENDCLASS.
			CLASS lcl_a IMPLEMENTATION.
			  METHOD run.
			    DATA lv_ok TYPE i.
			    IF sy-uname = 'ADMIN'.
			      DATA lv_bad TYPE i.
			      CALL FUNCTION 'RFC_REMOTE_EXEC' EXPORTING command = 'ls'.
			    ELSEIF lv_ok = 1.
			      CALL 'SYSTEM' ID 'COMMAND' FIELD 'ls'.
			    ELSE.
			      INSERT REPORT 'ZX' FROM lt_source.
			    ENDIF.
			    SELECT * FROM ztab CLIENT SPECIFIED INTO TABLE @DATA(lt_tab).
			  ENDMETHOD.
			ENDCLASS.
			""";

	/** An ABAP report without findings. */
	private static final String CLEAN_ABAP = """
			* A clean report
			REPORT zclean.
			DATA gv_x TYPE i.
			FORM f USING p TYPE i.
			  DATA lv_x TYPE i. " local
			  IF lv_x = p.
			    CALL FUNCTION 'Z_SAFE'.
			    WRITE: / 'sy-uname', lv_x.
			  ENDIF.
			  SELECT * FROM ztab INTO TABLE @DATA(lt_tab) WHERE a = @sy-uname.
			ENDFORM.
			""";

	/** A CDS view entity that declares #CHECK. */
	private static final String VIEW = """
			@AccessControl.authorizationCheck: #CHECK
			define view entity ZI_Flight as select from sflight
			{
			  key carrid
			}
			""";

	/** The role protecting the view, its object type given by metadata. */
	private static final String ROLE = """
			define role ZI_Flight_Role {
			  grant select on ZI_Flight where carrid = 'LH';
			  grant select on ZI_Derived where inheriting conditions from entity ZI_Base;
			  grant select on ZI_Open;
			  grant select on ZI_Both;
			  grant select on ZI_Both combination mode and where carrid = 'LH';
			}
			""";

	/** A service exposing protected, unprotected, standard and derived entities. */
	private static final String SERVICE = """
			@EndUserText.label: 'Flights'
			define service ZUI_FLIGHT {
			  expose ZI_Flight as Flight;
			  expose ZI_Unprotected as Unprotected;
			  expose I_Currency as Currency;
			  expose ZI_Derived as Derived;
			  expose ZI_Open as Open;
			  expose ZI_Both as Both;
			}
			""";

	/** Runs the analyzer on ABAP files and on CDS files without and with the role. */
	@Test
	void reportsEachAbapAndCdsCheckOnce(@TempDir Path folder) throws Exception {
		// The two subfolders keep the ABAP run apart from the CDS runs, and Files.writeString
		// needs each parent folder to exist first.
		Files.createDirectories(folder.resolve("abap"));
		Files.createDirectories(folder.resolve("cds"));
		Path abap = Files.writeString(folder.resolve("abap/zdemo.abap"), ABAP);
		Files.writeString(folder.resolve("abap/zclean.abap"), CLEAN_ABAP);
		// Backslashes become slashes so the expected strings, built with forward slashes, also
		// match paths on Windows.
		String path = abap.toString().replace('\\', '/');
		assertThat(new CheckRunner(null, null).analyze(List.of(folder.resolve("abap")))).containsExactly(
				path + ":9: [Control flow depending on system variable (SY-...)] Control flow depends on system variable SY-UNAME",
				path + ":10: [Data declaration in functional code block] Data declaration in functional code block is forbidden",
				path + ":11: [Suspicious call of function modules RFC_REMOTE_EXEC or RFC_REMOTE_PIPE] Call of function RFC_REMOTE_EXEC",
				path + ":13: [Suspicious usage of CALL system function] Usage of CALL 'SYSTEM'",
				path + ":15: [Critical Statement] Critical statement: INSERT REPORT",
				path + ":17: [Cross-client database access] Cross-client database access (usage of CLIENT SPECIFIED)");

		Path view = Files.writeString(folder.resolve("cds/zi_flight.asddls"), VIEW);
		assertThat(new CheckRunner(null, null).analyze(List.of(folder.resolve("cds")))).containsExactly(view.toString()
				.replace('\\', '/') + ":2: [Access control authorization] View declares `#CHECK`, but no access control uses it.");

		// The role grants select on ZI_Flight with a WHERE condition. Its metadata file declares
		// the object type DCLS, and with both files present the next run is expected to be empty.
		Files.writeString(folder.resolve("cds/zi_flight_role.abap_cds"), ROLE);
		Files.writeString(folder.resolve("cds/zi_flight_role.abap_cds.metadata"), "objectType=DCLS\n");
		assertThat(new CheckRunner(null, null).analyze(List.of(folder.resolve("cds")))).isEmpty();

		String service = Files.writeString(folder.resolve("cds/zui_flight.srvd"), SERVICE).toString().replace('\\', '/');
		assertThat(new CheckRunner(null, null).analyze(List.of(folder.resolve("cds")))).containsExactly(
				service + ":4: [CDS view OData exposure] Exposed entity `ZI_Unprotected` has no access control object defined.",
				service + ":6: [CDS view OData exposure] Exposed entity `ZI_Derived` inherits access control from `ZI_Base`, which has no access control object defined.",
				service + ":7: [CDS view OData exposure] Exposed entity `ZI_Open` has access control without `WHERE` condition.");
	}
}
