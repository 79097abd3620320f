/*
 * Flags PL/SQL queries that begin with SELECT *. The XPath picks SQL statements named like select
 * and cursor attributes containing a SELECT token. processEntity extracts the select tokens and
 * tests only their first two.
 */
package eu.galriro.check.plsql;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Flags PL/SQL select statements of the form SELECT * FROM.
 */
@Check(id = "cqse-no-select-star", languages = ELanguage.PLSQL, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoSelectStarCheck extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = PlSqlCustomCheckUtils.extractSelect(entity);

		// Only the leading pair is checked. `SELECT * FROM t` matches, while `SELECT DISTINCT *`
		// and `SELECT t.*` do not, because their second token is not MULT.
		if (TokenStreamUtils.startsWith(tokens, ETokenType.SELECT, ETokenType.MULT)) {
			// Index 1 is the asterisk. It is always present here because startsWith has just
			// matched two tokens.
			buildFinding("Usage of `SELECT * FROM xxx` should be avoided", buildLocation().forToken(tokens.get(1)))
					.createAndStore();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('SQL') and name-matches('select')] | //ATTRIBUTE[subtype('cursor') and tokens('SELECT')]";
	}
}
