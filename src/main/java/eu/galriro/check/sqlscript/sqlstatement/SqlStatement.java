package eu.galriro.check.sqlscript.sqlstatement;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * An SQL statement given by its tokens, from its first keyword (e.g. SELECT or INSERT) on; its
 * type is that keyword in upper case.
 */
public class SqlStatement {

	/**
	 * Types of statements whose queries need no parentheses: in CREATE (e.g. a view's query) and
	 * WITH (the main query after the common table expressions), a top-level SELECT is part of the
	 * statement's syntax.
	 */
	public static final List<String> SUBQUERY_TOLERANT_STATEMENTS = List.of("CREATE", "WITH");

	/** The words after which a SELECT starts a further operand of a set operation, not a sub-query. */
	private static final Set<String> SET_OPERATORS = Set.of("UNION", "INTERSECT", "EXCEPT", "MINUS", "ALL",
			"DISTINCT");

	/** The tokens of the statement. */
	private final List<IToken> tokens;

	/** Constructor; the tokens must not be empty. */
	public SqlStatement(List<IToken> tokens) {
		this.tokens = tokens;
	}

	/** Returns the statement's type, the upper-case text of its first token, e.g. "SELECT". */
	public String getType() {
		return tokens.getFirst().getText().toUpperCase(Locale.ROOT);
	}

	/**
	 * Returns the SELECT tokens after the statement's first token that start a sub-query without an
	 * opening parenthesis right before them; SELECTs that start a further operand of a set
	 * operation (UNION, INTERSECT, EXCEPT, MINUS) are not sub-queries.
	 */
	public List<IToken> findSubquerySelectTokensWithoutParantheses() {
		List<IToken> result = new ArrayList<>();
		for (int i = 1; i < tokens.size(); i++) {
			IToken previous = tokens.get(i - 1);
			if (tokens.get(i).getType() == ETokenType.SELECT && previous.getType() != ETokenType.LPAREN
					&& !SET_OPERATORS.contains(previous.getText().toUpperCase(Locale.ROOT))) {
				result.add(tokens.get(i));
			}
		}
		return result;
	}
}
