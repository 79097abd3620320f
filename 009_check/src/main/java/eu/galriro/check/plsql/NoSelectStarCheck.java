/*
 * For each plain SQL SELECT statement, and each cursor attribute whose tokens include SELECT, this
 * check gets the token list starting at SELECT and reports a finding when the token right after
 * SELECT is the asterisk. A query such as "SELECT a, *" is not reported, because only the second
 * token is examined.
 */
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
 * This check finds SELECT statements which have only a wildcard selector, e.g.
 * <code>SELECT * FROM $table</code>.
 * 
 */
@ACheck(name = "No SELECT *", description = "Never use 'SELECT * FROM xxx' - only select the columns you need.", groupName = "Performance", languages = {
		ELanguage.PLSQL }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, defaultEnablement = EFindingEnablement.YELLOW)
public class NoSelectStarCheck extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// extractSelect removes the declaration prefix of a cursor, so token 0 is SELECT for both
		// kinds of entity.
		List<IToken> tokens = PlSqlCustomCheckUtils.extractSelect(entity);

		if (TokenStreamUtils.startsWith(tokens, ETokenType.SELECT, ETokenType.MULT)) {
			// The finding is anchored on the asterisk at index 1, which is sure to exist because
			// startsWith has just matched two tokens.
			createFinding("Never use 'SELECT * FROM xxx'.", tokens.get(1));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return PlSqlCustomCheckUtils.SELECT_OR_CURSOR_XPATH;
	}
}
