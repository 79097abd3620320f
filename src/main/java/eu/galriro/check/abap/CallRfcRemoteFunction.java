/*
 * Reports ABAP CALL FUNCTION statements whose called name is one of two function modules that can
 * run operating-system commands. isTargetedCallStatement accepts only CALL statements whose second
 * token is FUNCTION. processCallStatement then reads the third token as a character literal and
 * looks up its unquoted text in the suspicious set.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

@ACheck(
		name = "Suspicious call of function modules RFC_REMOTE_EXEC or RFC_REMOTE_PIPE",
		description = "<p>The function modules RFC_REMOTE_EXEC and RFC_REMOTE_PIPE allow to execute operating system commands. "
				+ "In custom code, these function modules should not be used. The "
				+ "<a href=\"https://help.sap.com/abapdocu_750/en/abenabap_system_commands_appl_sxpg.htm\">"
				+ "SXPG framework</a> should be used instead.</p>",
		groupName = "Security",
		languages = ELanguage.ABAP,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE
)
public class CallRfcRemoteFunction extends CallStatementCheckBase {
	/** Suspicious functions. All names are uppercase */
	private static final Set<String> SUSPICIOUS_FUNCTIONS = CollectionUtils.asHashSet("RFC_REMOTE_EXEC",
			"RFC_REMOTE_PIPE");

	/** {@inheritDoc} */
	@Override
	protected void processCallStatement() throws CheckException {
	    // With fewer than three tokens there is no name token, so get(2) would throw; such
	    // statements produce no finding.
	    if(getCallStatmentTokens().size() < 3) {
	        return;
	    }
	    // Index 2 is the token after CALL FUNCTION, e.g. 'RFC_REMOTE_EXEC' yields RFC_REMOTE_EXEC.
	    String function = AbapCheckUtils.getUnquotedTextForCharcterLiteral(getCallStatmentTokens().get(2));
	    // The set holds only uppercase names and HashSet lookup is case-sensitive, so only an
	    // exact uppercase match is reported.
	    if(SUSPICIOUS_FUNCTIONS.contains(function)) {
	        createFinding("Call of function " + function , getCallStatement());
	    }
	}

    /** {@inheritDoc} */
    @Override
    protected boolean isTargetedCallStatement(ETokenType typeOfsecondToken) {
        // Other CALL forms such as CALL METHOD or CALL TRANSACTION return false and are never
        // processed by this check.
        if(typeOfsecondToken == ETokenType.FUNCTION) {
            return true;
        }
        return false;
    }

}
