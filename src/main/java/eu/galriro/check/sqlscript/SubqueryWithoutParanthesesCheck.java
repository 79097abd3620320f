/*
 * Reports sub-queries that lack parentheses in SQL statements. When checkSqlStatement is called
 * with a statement, it asks that statement for the SELECT tokens of sub-queries without
 * parentheses and creates one finding at each. The configurable list of statements that need no
 * parentheses starts from the sub-query-tolerant defaults of SqlStatement and is handed out
 * through excludeStatements().
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.sqlscript.sqlstatement.SqlStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks whether sub-queries in SQL statements that require parantheses are put inside parantheses.
 * 
 */
@Check(name = "Search for sub-queries without parentheses", description = "Sub-queries inside SQL statments (e.g. a " +
		"nested SELECT within an other SELECT or within an INSERT) should be put in parentheses to increase " +
		"readability.", languages = ELanguage.SQLSCRIPT, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class SubqueryWithoutParanthesesCheck extends SqlStatementCheckBase {

	/** SQL statements for which no check for paranthesis is performed. */
	@CheckOption(name = "Do not check for parantheses", description = "SQL statements which do not require parantheses " +
			"for sub-queries.")
	List<String> excludeStatements = new ArrayList<>(SqlStatement.SUBQUERY_TOLERANT_STATEMENTS);

	/** {@inheritDoc} */
	@Override
	protected void checkSqlStatement(SqlStatement statement) throws CheckException {
		// A statement with two unparenthesized sub-queries gets two findings, and an empty result
		// gets none.
		for (IToken token : statement.findSubquerySelectTokensWithoutParantheses()) {
			createFinding("Missing parantheses around sub-query in SQL statement.", token);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> excludeStatements() {
		// The option list itself is returned, not a copy, so changes made through it change the
		// option.
		return excludeStatements;
	}
}
