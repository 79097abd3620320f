package eu.galriro.check.plsql;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** Utility method for PlSql-specific checks */
public class PlSqlCustomCheckUtils {

	/** XPath that matches both plain SQL and cursor SELECT statements */
	public static final String SELECT_OR_CURSOR_XPATH = "//STATEMENT[subtype('SQL') and name-matches('select')] | //ATTRIBUTE[subtype('cursor') and tokens('SELECT')]";

	/**
	 * This XPath expression selects all SQL statements and cursors.
	 */
	public static final String SQL_OR_CURSOR_XPATH = "//STATEMENT[subtype('SQL')] | //ATTRIBUTE[subtype('cursor')]";

	/**
	 * Extracts the complete SELECT query. Depending on whether the SQL definition
	 * statement is a plain SQL select or a cursor definition, this is done in
	 * different ways.
	 */
	public static List<IToken> extractSelect(ShallowEntity selectOrCursor) {
		// start tokens of the plain SQL select
		List<IToken> tokens = selectOrCursor.ownStartTokens();
		// Plain SQL start tokens already begin with SELECT, so only cursors need trimming; the
		// subtype comparison is exact and case-sensitive.
		if (selectOrCursor.getSubtype().equals("cursor")) {
			// As the cursor's start tokens span the complete cursor declaration, we need to
			// remove everything up to the SELECT token.
			tokens = tokens.subList(TokenStreamUtils.find(tokens, ETokenType.SELECT), tokens.size());
		}
		// For cursors this is a subList view over the start tokens, starting at the first SELECT;
		// cursors reached through SELECT_OR_CURSOR_XPATH contain that token.
		return tokens;
	}

}
