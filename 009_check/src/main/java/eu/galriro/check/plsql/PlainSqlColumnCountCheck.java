package eu.galriro.check.plsql;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.ACheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * This check finds plain SQL queries with a large number of columns, which is
 * often an indicator for wrong database handling.
 * <p>
 * In case you have to select lots of columns, a cursor and FOR loop is the
 * better way as you don't need to add so many local variables.
 *
 */
@ACheck(name = "Plain SQL SELECT column count", description = "In case you have to select lots of columns, a cursor and FOR loop is the better way as you don't need to add so many local variables.", groupName = "Bad practice", languages = {
		ELanguage.PLSQL }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, defaultEnablement = EFindingEnablement.YELLOW)
public class PlainSqlColumnCountCheck extends EntityCheckBase {

	/** Maximum number of columns in a plain SQL SELECT statement */
	@ACheckOption(name = "Column Threshold", description = "Maximum number of columns in a plain SQL SELECT statement")
	public int columnThreshold = 5;

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// The subList(1, ...) below assumes the first start token is the SELECT keyword, which it
		// skips.
		List<IToken> tokens = entity.ownStartTokens();
		// We can recognize the column list by looking for the 'INTO' or 'FROM'
		// keyword, whichever one comes first:
		int intoIndex = TokenStreamUtils.find(tokens, ETokenType.INTO);
		// A missing INTO or FROM is mapped to the list size so Math.min picks the other keyword,
		// or the end of the statement if both are missing.
		if (intoIndex == -1) {
			intoIndex = tokens.size();
		}
		int fromIndex = TokenStreamUtils.find(tokens, ETokenType.FROM);
		if (fromIndex == -1) {
			fromIndex = tokens.size();
		}
		// Column list are all tokens after SELECT and up to the first occurrence of
		// FROM or INTO. We split by level 0 commas
		List<List<IToken>> columns = TokenStreamUtils.splitWithNesting(
				tokens.subList(1, Math.min(intoIndex, fromIndex)),
				ETokenType.COMMA, ETokenType.LPAREN, ETokenType.RPAREN);
		// Commas inside parentheses do not split, so "SELECT a, NVL(b, c), d INTO ..." counts 3
		// columns; with the default threshold of 5, six columns give a finding and five do not.
		if (columns.size() > columnThreshold) {
			createFinding("Plain SQL SELECT with " + columns.size() + " columns.",
					entity);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Unlike the shared XPath, cursors are not selected, since a cursor with a FOR loop is the
		// recommended way to read many columns.
		return "//STATEMENT[subtype('SQL') and name-matches('select')]";
	}
}
