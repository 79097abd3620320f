/*
 * Reports SY system fields that are used as input to control statements. getFieldsToCheck hands
 * the configurable, comma-separated field names to SystemVariablesCheckBase.
 * performSystemVariableCheck receives a token and creates a finding only when isInControlStatement
 * places that token in a control statement.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.ACheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

/** This check detects statements where system variables are used as input for control statements such as IF, WHILE etc. */
@ACheck(
		name = ControlFlowDependingOnSystemVariableCheck.CHECK_NAME,
		description = "<p>A system variable, e.g., SY-UNAME (user name of current user) or SY-SYSID (SAP system id) is misused to "
				+ "control the program flow. This should should be avoided, since it may lead to different behavior "
				+ "depending on logon data or platform.</p>",
		groupName = "Security",
		parameters = { /* no parameters needed */ },
		languages = ELanguage.ABAP,
		defaultEnablement = EFindingEnablement.RED
)
public class ControlFlowDependingOnSystemVariableCheck extends SystemVariablesCheckBase {

    /** Check name */
    /* package */ static final String CHECK_NAME = "Control flow depending on system variable (SY-...)";

    /** Fields which are checked */
	@ACheckOption(name="Control flow depending on system variable (SY-...) - relevant system fields" ,
			description="Fields of SY structure which should be searched." )
	private String fieldsToCheck = "UNAME, MANDT, SYSID, HOST, OPSYS, DBSYS";
	
    /** {@inheritDoc} */
    @Override
    protected String getFieldsToCheck() {
        // The option is returned as the raw string, by default six field names; it is not split or
        // trimmed here.
        return fieldsToCheck;
    }

    /** {@inheritDoc} */
    @Override
    protected void performSystemVariableCheck(IToken token) throws CheckException {
        // Tokens outside a control statement, e.g. a plain assignment from SY-UNAME, produce no
        // finding.
        if (isInControlStatement(token)) {
            // Uppercasing keeps messages uniform regardless of source casing: a token written
            // sy-uname is reported as SY-UNAME.
            createFinding("Control flow depends on system variable " + token.getText().toUpperCase(), token);
        }
    }

}
