/*
 * Flags plain PL/SQL SELECT statements that list more columns than a configurable threshold.
 * execute filters the shallow syntax tree down to statements of subtype SQL named select.
 * processEntity counts the select-list entries between the first token and the INTO or FROM
 * keyword and stores a finding with the count when it exceeds the threshold.
 */
package eu.galriro.check.plsql;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

@Check(id = "cqse-plain-sql-column-count", languages = ELanguage.PLSQL, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class PlainSqlColumnCountCheck extends CheckImplementationBase {

	/** Threshold for the number of columns. */
	@CheckOption(name = "Column Threshold", description = "Maximum number of columns in a plain SQL SELECT statement")
	private int columnThreshold = 5;

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			if ("SQL".equals(statement.getSubtype()) && "select".equals(statement.getName())) {
				processEntity(statement);
			}

		}
	}

	/** Process a single entity of the AST. */
	private void processEntity(ShallowEntity shallowEntity) throws CheckException {

		// Only the entity's own start tokens are examined, so tokens of nested child entities are
		// not counted.
		List<IToken> tokens = shallowEntity.ownStartTokens();

		// A result of -1 means no INTO token; the end of the list is used instead so the min below
		// still works.
		int intoIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.INTO);
		if (intoIndex == -1) {
			intoIndex = tokens.size();
		}

		int fromIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.FROM);
		if (fromIndex == -1) {
			fromIndex = tokens.size();
		}

		// Skips the first token and ends at whichever of INTO or FROM comes first, then splits at
		// commas while treating parenthesised parts as nested. For SELECT a, b, f(c, d) INTO x
		// FROM t the range is a, b, f(c, d), giving three columns because the comma inside the
		// parentheses is not a split point.
		List<List<IToken>> columns = TokenStreamUtils.splitWithNesting(tokens.subList(1, Math.min(intoIndex, fromIndex)),
				ETokenType.COMMA, ETokenType.LPAREN, ETokenType.RPAREN);

		// The comparison is strict: with the default threshold of 5, six columns give a finding
		// and five do not.
		if (columns.size() > columnThreshold) {
			buildFinding("Plain `SQL SELECT` with " + columns.size() + " columns", buildLocation().forEntity(shallowEntity))
					.createAndStore();
		}

	}

}
