package eu.galriro.check.abap;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The addition CLIENT SPECIFIED for the Open SQL statements SELECT, INSERT, UPDATE, MODIFY, DELETE and OPEN
 * CURSOR allows access to data of an other client than the client to which the current user is logged in. Since
 * there is no authority check performed, a user could possibly access data in a client where he has no authorization.
 * 
 * Note, there is no need to add a condition to the WHERE clause for restricting the selection to the current logon
 * client (e.g. MANDT = SY-MANDT) together with CLIENT-SPECIFIED. Without CLIENT SPECIFIED this is ensured by the Open
 * SQL statements.
 * 
 * See also <a href= "http://help.sap.com/abapdocu_751/en/abenclient_dependent_scrty.htm"/>ABAP Security Note on
 * Cross-Client Database Access</a>.
 */
@ACheck(
		name = "Cross-client database access",
		description = "<p>The addition CLIENT SPECIFIED for the Open SQL statements SELECT, INSERT, UPDATE, MODIFY, DELETE and OPEN CURSOR "
				+ "allows access to data of an other client than the client to which the current user is logged in. Since there is no "
				+ "authority check performed, a user could possibly access data in a client where he has no authorization.</p>"
				+ "<p>Note, there is no need to add a condition to the WHERE clause for restricting the selection to the current "
				+ "logon client (e.g. MANDT = SY-MANDT) together with CLIENT-SPECIFIED. Without CLIENT SPECIFIED this is ensured by "
				+ "the Open SQL statements.</p>"
				+ "<p>See also <a href= "
				+ "\"http://help.sap.com/abapdocu_751/en/abenclient_dependent_scrty.htm\"/>ABAP Security Note on Cross-Client "
				+ "Database Access</a>.</p>",
		groupName = "Security",
		languages = ELanguage.ABAP,
		defaultEnablement=EFindingEnablement.RED
)
public class CrossClientDatabaseAccessCheck extends CheckImplementationBase {

	// The entity structure is not considered; the keyword tokens of the whole file are searched for
	// the sequence CLIENT SPECIFIED.
	
	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
	    // Only keyword tokens are kept, so non-keyword tokens between CLIENT and SPECIFIED do not
	    // break the adjacency. All returned indices refer to this filtered list, not to
	    // context.getTokens().
	    List<IToken> keywordTokens = context.getTokens().stream().filter(token -> token.getType().isKeyword()).collect(Collectors.toList());
	    // The search starts at index 0. Each index i is the position of CLIENT, so SPECIFIED is at
	    // i + 1.
	    for (int i : TokenStreamUtils.findTokenTypeSequences(keywordTokens, 0, ETokenType.CLIENT, ETokenType.SPECIFIED)) {
	        // The finding spans both keywords.
	        createFinding("Cross-client database access (usage of CLIENT SPECIFIED)", keywordTokens.get(i), keywordTokens.get(i + 1));
	    }
	}

}
