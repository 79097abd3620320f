package eu.galriro.check.plsql;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * This check finds calls to get_ functions inside of SQL/cursor WHERE clauses,
 * which can often times be more efficiently replaced by a normal JOIN.
 * 
 */
@ACheck(name = "Prefer JOIN over Get_", description = "Do not use Get-functions if it's not absolutely needed - join the tables instead.", groupName = "Performance", languages = {
		ELanguage.PLSQL }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, defaultEnablement = EFindingEnablement.OFF)
public class PreferJoinOverGetFunctionCheck extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = PlSqlCustomCheckUtils.extractSelect(entity);
		// Only the first WHERE in the statement is examined.
		int whereIndex = TokenStreamUtils.find(tokens, ETokenType.WHERE);
		if (whereIndex == -1) {
			// no WHERE clause -> nothing to do
			return;
		}
		// Find the end of the WHERE clause
		int endWhereIndex = TokenStreamUtils.find(tokens, whereIndex, ETokenType.GROUP, ETokenType.HAVING,
				ETokenType.ORDER, ETokenType.UNION);
		// The end search starts at the WHERE index, so the first later GROUP, HAVING, ORDER or
		// UNION ends the clause.
		if (endWhereIndex == -1) {
			// no more clauses -> go till the end
			endWhereIndex = tokens.size();
		}
		// Tokens strictly between WHERE and the end of the clause; the keyword itself and the
		// ending keyword are excluded.
		for (IToken token : tokens.subList(whereIndex + 1, endWhereIndex)) {
			// The prefix test is case-insensitive, so "GET_NAME" and "Get_x" both match, and each
			// matching token gets its own finding.
			if (token.getText().toLowerCase().startsWith("get_")) {
				createFinding("Get_ function in WHERE clause", token);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return PlSqlCustomCheckUtils.SELECT_OR_CURSOR_XPATH;
	}
}
