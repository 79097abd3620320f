/*
 * Registers the Objective-C shallow-parser rules for functions, methods, properties and fields
 * with the delegate parser given to the constructor. contributeRules first adds every function,
 * method, declaration and function-pointer rule through createMethodRules, then adds the property,
 * global variable, member attribute and synthesize rules. Each rule matches a token pattern in a
 * parser state and emits a METHOD or ATTRIBUTE node named from one of its matched tokens. Free
 * functions and globals are keyed on TOP_LEVEL and members on IN_TYPE, and method and function
 * bodies are parsed in IN_METHOD up to their closing brace.
 */
package eu.galriro.check.framework.shallowparser.languages.objectivec;

import static eu.galriro.check.framework.matcher.ITokenMatcher.anyOfType;
import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.MINUS;
import static eu.galriro.check.framework.scanner.ETokenType.MULT;
import static eu.galriro.check.framework.scanner.ETokenType.NEW;
import static eu.galriro.check.framework.scanner.ETokenType.PLUS;
import static eu.galriro.check.framework.scanner.ETokenType.PROPERTY;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RETAIN;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.SYNTHESIZE;
import static eu.galriro.check.framework.scanner.ETokenType.XOR;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.ATTRIBUTE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.METHOD;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.firstMatchedTokenText;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.previousTokenText;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.secondMatchedTokenText;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_METHOD;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_TYPE;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.TOP_LEVEL;
import static eu.galriro.check.framework.shallowparser.languages.objectivecpp.ObjectiveCppShallowParser.VALID_OBJECTIVE_C_IDENTIFIERS;

import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserRuleProviderBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

/**
 * <p>
 * Rules for class elements like methods and fields.
 *
 */
public class ObjectiveCClassElementRules extends
		CStyleShallowParserRuleProviderBase<CStyleShallowParserBase> {

	/**
	 * Constructor for {@link ObjectiveCClassElementRules}.
	 */
	public ObjectiveCClassElementRules(CStyleShallowParserBase delegateParser) {
		// Passes the delegate parser to the base class; the unqualified rule builders used below,
		// such as inState, typePattern and typePatternInState, come from that hierarchy.
		super(delegateParser);
	}

	/**
	 * Property rules skip the parenthesised attribute list with skipNested, so a list such as
	 * "(nonatomic, retain, readonly)" of any length is passed over. The block-property rule
	 * instead expects "(^name" and then a closing parenthesis. The plain identifier rules at
	 * TOP_LEVEL and IN_TYPE take everything up to the semicolon as one ATTRIBUTE.
	 */
	@Override
	public void contributeRules() {
		// Method rules are added before the attribute rules, which also start from a type pattern
		// followed by an identifier.
		createMethodRules();

		// (nonatomic, retain) DIPUser_UIProtocol *passwordProtocol;
		// (nonatomic, retain, readonly) NSArray<CCPin*> *pins;
		// @property (copy) VoidStringBlock action;
		typePattern(
				inState(IN_TYPE).sequence(PROPERTY).skipNested(LPAREN, RPAREN))
						.sequence(IDENTIFIER)
						.createNode(ATTRIBUTE, "property",
								previousTokenText())
						.skipAfter(SEMICOLON).endNode();

		// @property (copy) void(^testBlock)(void);
		typePattern(inState(IN_TYPE).sequence(PROPERTY)
				.skipNested(LPAREN, RPAREN))
						.sequence(LPAREN, XOR, IDENTIFIER)
						.createNode(ATTRIBUTE, "property",
								previousTokenText())
						.sequence(RPAREN).skipAfter(SEMICOLON).endNode();

		// CCCamera *cameraOfLastReceivedData;
		typePatternInState(EGenericParserStates.TOP_LEVEL)
				.sequence(IDENTIFIER)
				.createNode(ATTRIBUTE, "global variable",
						previousTokenText())
				.skipAfter(SEMICOLON).endNode();

		// @private CCCamera *cameraOfLastReceivedData;
		typePatternInState(IN_TYPE).sequence(IDENTIFIER)
				.createNode(ATTRIBUTE, "attribute",
						previousTokenText())
				.skipAfter(SEMICOLON).endNode();

		// @synthesize name;
		inState(IN_TYPE).sequence(SYNTHESIZE)
				.createNode(ATTRIBUTE, "attribute",
						secondMatchedTokenText())
				.skipAfter(SEMICOLON).endNode();
	}

	/**
	 * Top-level function definitions use skipAfter(RPAREN), which stops at the first closing
	 * parenthesis, so parentheses nested inside the parameter list are not tracked. The IN_TYPE
	 * static function rule uses skipAfterWithNesting and allows a semicolon between the parameter
	 * list and the brace. Objective-C methods start with minus or plus and a parenthesised return
	 * type, and markStart is placed after that return type, directly before the selector token.
	 * The selector token may be IDENTIFIER, NEW or RETAIN, since those words scan as keywords.
	 * Definitions need a following brace, while declarations end at a semicolon and close their
	 * node at once without any body.
	 */
	private void createMethodRules() {
		// void main(int argc, char **argv) {
		typePatternInState(EGenericParserStates.TOP_LEVEL).markStart()
				.sequence(IDENTIFIER, LPAREN).skipAfter(RPAREN).sequence(LBRACE)
				.createNode(METHOD, "function", firstMatchedTokenText())
				.parseUntil(IN_METHOD).optional(SEMICOLON).sequence(RBRACE)
				.endNode();

		// static void foo(int argc, char **argv) {
		ObjectiveCBlockRules.typeAndModifierPattern(inState(IN_TYPE))
				.markStart().sequence(IDENTIFIER, LPAREN)
				.skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
				.optional(SEMICOLON).sequence(LBRACE)
				.createNode(METHOD, "static method", firstMatchedTokenText())
				.parseUntil(IN_METHOD).sequence(RBRACE).endNode();

		// - (void)main:(int)argc {
		inState(IN_TYPE).sequence(anyOfType(MINUS, PLUS), LPAREN)
				.skipAfter(RPAREN).markStart()
				.sequence(anyOfType(IDENTIFIER, NEW, RETAIN))
				.skipBeforeWithNesting(anyOfType(LBRACE, SEMICOLON), LPAREN,
						RPAREN)
				.optional(SEMICOLON).sequence(LBRACE)
				.createNode(METHOD, "function", firstMatchedTokenText())
				.parseUntil(IN_METHOD).sequence(RBRACE).endNode();

		// int dfs(char c, int x, int y);
		typePatternInState(EGenericParserStates.TOP_LEVEL)
				.markStart().sequence(IDENTIFIER, LPAREN)
				.skipAfter(RPAREN).sequence(SEMICOLON)
				.createNode(METHOD, "function declaration", firstMatchedTokenText())
				.endNode();

		// - (BOOL)categoryColorSegment :( id )sender;
		inState(IN_TYPE).sequence(anyOfType(MINUS, PLUS), LPAREN)
				.skipAfter(RPAREN).markStart()
				.sequence(anyOfType(IDENTIFIER, NEW, RETAIN))
				.optional(COLON)
				.skipBefore(SEMICOLON).sequence(SEMICOLON)
				.createNode(METHOD, "function declaration", firstMatchedTokenText())
				.endNode();

		// free function pointer
		// (*greeting)(const char *name);
		typePatternInState(IN_TYPE, TOP_LEVEL).sequence(LPAREN, MULT).markStart()
				.sequence(VALID_OBJECTIVE_C_IDENTIFIERS)
				.skipAfter(RPAREN)
				.skipAfter(SEMICOLON)
				.createNode(METHOD, "function pointer declaration",
						firstMatchedTokenText())
				.endNode();
	}
}
