package eu.galriro.check.framework.shallowparser.languages.esql;

import static eu.galriro.check.framework.scanner.ETokenType.BEGIN;
import static eu.galriro.check.framework.scanner.ETokenType.CREATE;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.END;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.ATTRIBUTE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.META;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.METHOD;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.TYPE;
import static eu.galriro.check.framework.shallowparser.languages.base.ESqlParserStates.IN_BLOCK;
import static eu.galriro.check.framework.shallowparser.languages.base.ESqlParserStates.IN_DECLARATIONS;
import static eu.galriro.check.framework.shallowparser.languages.base.ESqlParserStates.TOP_LEVEL;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.ESqlParserStates;
import eu.galriro.check.framework.shallowparser.languages.base.SqlLikeShallowParserBase;

/**
 * Shallow parser for ESQL. META broker schema and path; TYPE module (CREATE ... MODULE up to END
 * MODULE) holding ATTRIBUTE variable declarations and the routines; METHOD function and procedure
 * whose start tokens hold the parameter list (with IN, OUT and INOUT) and the return type, and
 * whose children are the statements between BEGIN and END. The statements are those of
 * {@link SqlLikeShallowParserBase}, with elseif and loops whose headers end with DO.
 */
public class EsqlShallowParser extends SqlLikeShallowParserBase {

	/** Constructor. */
	public EsqlShallowParser() {
		inState(TOP_LEVEL).sequence(word("broker"), word("schema")).createNode(META, "broker schema").sequence(NAME)
				.repeatedSubRecognizer(createRecognizer(start -> start.sequence(DOT, NAME))).endNode();
		inState(TOP_LEVEL).sequence(word("path")).createNode(META, "path").skipAfter(SEMICOLON).endNode();
		inState(TOP_LEVEL).sequence(CREATE).optional(word("compute", "database", "filter"))
				.sequence(word("module"), NAME).createNode(TYPE, "module", INameResolver.previousTokenText())
				.parseUntil(IN_DECLARATIONS).sequence(END, word("module")).optional(SEMICOLON).endNode();
		RecognizerBase<ESqlParserStates> header = inState(TOP_LEVEL, IN_DECLARATIONS).sequence(CREATE).markStart()
				.sequence(word("function", "procedure"), NAME)
				.createNode(METHOD, LOWER_CASE_FIRST, INameResolver.previousTokenText())
				.skipBeforeWithNesting(ITokenMatcher.anyOfType(BEGIN, SEMICOLON), LPAREN, RPAREN);
		header.sequence(BEGIN).optional(word("atomic")).parseUntil(IN_BLOCK).sequence(END).optional(SEMICOLON)
				.endNode();
		header.sequence(SEMICOLON).endNode();
		inState(IN_DECLARATIONS).sequence(word("declare"), NAME)
				.createNode(ATTRIBUTE, "variable", INameResolver.previousTokenText())
				.skipAfterWithNesting(SEMICOLON, LPAREN, RPAREN).endNode();
		createStatementRules("elseif", IN_BLOCK, TOP_LEVEL);
	}
}
