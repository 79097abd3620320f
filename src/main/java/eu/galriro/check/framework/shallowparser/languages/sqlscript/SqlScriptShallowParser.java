package eu.galriro.check.framework.shallowparser.languages.sqlscript;

import static eu.galriro.check.framework.scanner.ETokenType.BEGIN;
import static eu.galriro.check.framework.scanner.ETokenType.CREATE;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.END;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.OROR;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SELECT;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.WITH;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.METHOD;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static eu.galriro.check.framework.shallowparser.languages.base.ESqlParserStates.IN_BLOCK;
import static eu.galriro.check.framework.shallowparser.languages.base.ESqlParserStates.IN_BRANCH;
import static eu.galriro.check.framework.shallowparser.languages.base.ESqlParserStates.TOP_LEVEL;

import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.languages.base.SqlLikeShallowParserBase;

import java.util.EnumSet;

/**
 * Shallow parser for SAP HANA SQLScript. METHOD procedure and function (with or without CREATE,
 * names may be qualified and quoted) hold the statements between BEGIN and END as children. A
 * table variable assignment whose value is a query (<code>lt = SELECT ...;</code>) is a STATEMENT
 * SQL named "select"; the other statements are those of {@link SqlLikeShallowParserBase}, with
 * elseif and loops whose headers end with DO.
 */
public class SqlScriptShallowParser extends SqlLikeShallowParserBase {

	/** Constructor. */
	public SqlScriptShallowParser() {
		inState(TOP_LEVEL).optional(CREATE).optional(OROR, word("replace")).markStart()
				.sequence(word("procedure", "function"), NAME)
				.repeatedSubRecognizer(createRecognizer(start -> start.sequence(DOT, NAME)))
				.createNode(METHOD, LOWER_CASE_FIRST, INameResolver.previousTokenText())
				.skipBeforeWithNesting(BEGIN, LPAREN, RPAREN).sequence(BEGIN).parseUntil(IN_BLOCK).sequence(END)
				.optional(SEMICOLON).endNode();
		inState(IN_BLOCK, IN_BRANCH).sequence(IDENTIFIER, EQ).sequenceBefore(EnumSet.of(SELECT, WITH))
				.createNode(STATEMENT, "SQL", "select").skipAfterWithNesting(SEMICOLON, LPAREN, RPAREN).endNode();
		createStatementRules("elseif", IN_BLOCK, TOP_LEVEL);
	}
}
