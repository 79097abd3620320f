/*
 * Registers the PL/SQL recognizer rules in the constructor, on top of the statement rules of the
 * SQL-like base parser. Each rule starts in a parser state, matches tokens, creates a node and may
 * parse children in a nested state: declarations in IN_DECLARATIONS, statements in IN_BLOCK.
 * creationStart puts the same optional creation prefix in front of the package, function/procedure
 * and trigger rules.
 */
package eu.galriro.check.framework.shallowparser.languages.plsql;

import static eu.galriro.check.framework.scanner.ETokenType.AS;
import static eu.galriro.check.framework.scanner.ETokenType.BEGIN;
import static eu.galriro.check.framework.scanner.ETokenType.CREATE;
import static eu.galriro.check.framework.scanner.ETokenType.DIV;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.END;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.IS;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.LSHIFT;
import static eu.galriro.check.framework.scanner.ETokenType.OROR;
import static eu.galriro.check.framework.scanner.ETokenType.PACKAGE;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RSHIFT;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.ATTRIBUTE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.METHOD;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.TYPE;
import static eu.galriro.check.framework.shallowparser.languages.base.ESqlParserStates.IN_BLOCK;
import static eu.galriro.check.framework.shallowparser.languages.base.ESqlParserStates.IN_BRANCH;
import static eu.galriro.check.framework.shallowparser.languages.base.ESqlParserStates.IN_DECLARATIONS;
import static eu.galriro.check.framework.shallowparser.languages.base.ESqlParserStates.TOP_LEVEL;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.ESqlParserStates;
import eu.galriro.check.framework.shallowparser.languages.base.SqlLikeShallowParserBase;

import java.util.EnumSet;

/**
 * Shallow parser for PL/SQL. TYPE package (specification or body) holds its declarations; METHOD
 * function and procedure (with or without CREATE) hold their declarations and the statements of
 * their body as children, or end at the semicolon of a forward declaration; METHOD trigger
 * holds its block's declarations and statements; in declaration
 * sections, ATTRIBUTE cursor (from CURSOR to its semicolon) and ATTRIBUTE variable for other
 * declarations. Anonymous blocks (with an optional DECLARE section) are STATEMENT block; the
 * other statements are those of {@link SqlLikeShallowParserBase}.
 */
public class PlsqlShallowParser extends SqlLikeShallowParserBase {

	/** Constructor. */
	public PlsqlShallowParser() {
		// A lone "/" at top level is consumed without creating an entity.
		inState(TOP_LEVEL).sequence(DIV);
		// Labels such as "<<outer>>" are consumed without an entity wherever statements may
		// appear.
		inState(IN_BLOCK, IN_BRANCH, TOP_LEVEL).sequence(LSHIFT, IDENTIFIER, RSHIFT);
		// For a qualified name "a.b", previousTokenText names the package "b". Tokens between the
		// name and IS or AS are skipped, and declarations are parsed until the closing END.
		creationStart(inState(TOP_LEVEL)).sequence(PACKAGE).optional(word("body")).sequence(NAME)
				.optional(DOT, NAME).createNode(TYPE, "package", INameResolver.previousTokenText()).skipBefore(IS, AS)
				.sequence(EnumSet.of(IS, AS)).parseUntil(IN_DECLARATIONS).sequence(END).optional(NAME)
				.sequence(SEMICOLON).endNode();
		// The header rule is shared by the three continuations below. The skip stops only at an
		// IS, AS or semicolon outside parentheses, so these tokens inside a parenthesized
		// parameter list do not end the header.
		RecognizerBase<ESqlParserStates> methodHeader = creationStart(inState(TOP_LEVEL, IN_DECLARATIONS)).markStart()
				.sequence(word("function", "procedure"), NAME).optional(DOT, NAME)
				.createNode(METHOD, LOWER_CASE_FIRST, INameResolver.previousTokenText())
				.skipBeforeWithNesting(ITokenMatcher.anyOfType(IS, AS, SEMICOLON), LPAREN, RPAREN);
		// Forward declaration: the node ends at the semicolon and has no children.
		methodHeader.sequence(SEMICOLON).endNode();
		// An IS or AS followed by "language" or "external" has no PL/SQL body, so the node ends
		// after the next semicolon.
		methodHeader.sequence(EnumSet.of(IS, AS)).sequence(word("language", "external")).skipAfter(SEMICOLON).endNode();
		// A full body has declarations up to BEGIN, then statements up to END, which may repeat
		// the method name.
		methodHeader.sequence(EnumSet.of(IS, AS)).parseUntil(IN_DECLARATIONS).sequence(BEGIN).parseUntil(IN_BLOCK)
				.sequence(END).optional(NAME).sequence(SEMICOLON).endNode();
		// Header clauses up to BEGIN or "declare" are skipped, and the declaration section may be
		// empty.
		creationStart(inState(TOP_LEVEL)).sequence(word("trigger"), NAME).optional(DOT, NAME)
				.createNode(METHOD, "trigger", INameResolver.previousTokenText()).skipBefore(BEGIN, word("declare"))
				.optional(word("declare")).parseUntil(IN_DECLARATIONS).sequence(BEGIN).parseUntil(IN_BLOCK).sequence(END)
				.optional(NAME).sequence(SEMICOLON).endNode();
		// A cursor's query may hold parenthesized parts, so only a semicolon outside parentheses
		// ends it.
		inState(IN_DECLARATIONS).sequence(word("cursor"), NAME)
				.createNode(ATTRIBUTE, "cursor", INameResolver.previousTokenText())
				.skipAfterWithNesting(SEMICOLON, LPAREN, RPAREN).endNode();
		// Excluding BEGIN and END leaves those tokens to the enclosing rule, which expects them
		// after the declarations. The declaration is named after its first token.
		inState(IN_DECLARATIONS).sequence((ITokenMatcher) token -> token.getType() != BEGIN && token.getType() != END)
				.createNode(ATTRIBUTE, "variable", INameResolver.firstMatchedTokenText())
				.skipAfterWithNesting(SEMICOLON, LPAREN, RPAREN).endNode();
		// An anonymous block opened by "declare" has the same declaration and statement parts as a
		// method body.
		inState(IN_BLOCK, IN_BRANCH, TOP_LEVEL).sequence(word("declare")).createNode(STATEMENT, "block")
				.parseUntil(IN_DECLARATIONS).sequence(BEGIN).parseUntil(IN_BLOCK).sequence(END).optional(NAME)
				.sequence(SEMICOLON).endNode();
		// Passes "elsif" to the base rules as the keyword of else-if branches.
		createStatementRules("elsif", IN_BLOCK, TOP_LEVEL);
	}

	/** Appends the optional start of a creation: CREATE, OR REPLACE, EDITIONABLE or NONEDITIONABLE. */
	private static RecognizerBase<ESqlParserStates> creationStart(RecognizerBase<ESqlParserStates> rule) {
		// Each part is optional on its own, so "CREATE EDITIONABLE PACKAGE" and a bare "PACKAGE"
		// both match. OROR and "replace" must appear together.
		return rule.optional(CREATE).optional(OROR, word("replace")).optional(word("editionable", "noneditionable"));
	}
}
