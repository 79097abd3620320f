package eu.galriro.check.sqlscript;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.sqlscript.sqlstatement.SqlStatement;

import java.util.List;

/**
 * Base class of checks on the SQL statements (STATEMENT entities of subtype SQL) of SQLScript code.
 * A statement's tokens start at its first SQL keyword (after the target of a table variable
 * assignment); statements whose type is one of {@link #excludeStatements()} are skipped.
 */
public abstract class SqlStatementCheckBase extends EntityCheckBase {

	/** Checks one SQL statement. */
	protected abstract void checkSqlStatement(SqlStatement statement) throws CheckException;

	/** Returns the statement types (e.g. "CREATE", compared ignoring case) that are not checked. */
	protected abstract List<String> excludeStatements();

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('SQL')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		int start = TokenStreamUtils.firstTokenMatching(tokens,
				token -> token.getText().equalsIgnoreCase(entity.getName()));
		SqlStatement statement = new SqlStatement(tokens.subList(Math.max(0, start), tokens.size()));
		if (excludeStatements().stream().noneMatch(statement.getType()::equalsIgnoreCase)) {
			checkSqlStatement(statement);
		}
	}
}
