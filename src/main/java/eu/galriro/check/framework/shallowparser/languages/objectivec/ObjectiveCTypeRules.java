/*
 * Registers the Objective-C rules for enums and enum literals, @interface and @implementation
 * blocks, @class and @protocol forward declarations, @protocol definitions, and named or anonymous
 * brace-delimited type bodies. Enum rules are added first and match in any state. The other rules
 * open a TYPE, META or ATTRIBUTE node. Where a body follows, it is parsed in IN_TYPE and the node
 * ends at @end, a closing brace or a semicolon. Several rules share a recognizer prefix that is
 * extended more than once, so each extension becomes a separate alternative after the same leading
 * tokens.
 */
package eu.galriro.check.framework.shallowparser.languages.objectivec;

import static eu.galriro.check.framework.matcher.ITokenMatcher.anyOfType;
import static eu.galriro.check.framework.scanner.ETokenType.CLASS;
import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.END;
import static eu.galriro.check.framework.scanner.ETokenType.ENUM;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.GT;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.IMPLEMENTATION;
import static eu.galriro.check.framework.scanner.ETokenType.INTERFACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.LT;
import static eu.galriro.check.framework.scanner.ETokenType.PROTOCOL;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.ATTRIBUTE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.META;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.TYPE;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.firstMatchedTokenText;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.ofIndex;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.secondMatchedTokenText;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_MODULE;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_TYPE;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.TOP_LEVEL;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserRuleProviderBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

/**
 * <p>
 * Rules for type definitions.
 *
 */
public class ObjectiveCTypeRules extends
		CStyleShallowParserRuleProviderBase<CStyleShallowParserBase> {

	/**
	 * Constructor for {@link ObjectiveCTypeRules}.
	 */
	public ObjectiveCTypeRules(CStyleShallowParserBase delegateParser) {
		// Passes the delegate parser to the base class, which supplies the inState, inAnyState and
		// createRecognizer builders used below.
		super(delegateParser);
	}

	/**
	 * The interface prefix creates a TYPE node whose subtype is the keyword text and whose name is
	 * the second matched token. It then skips generic parameters, an optional ": Superclass", a
	 * category in parentheses and protocol lists in angle brackets. The struct-like rules match
	 * one of getTypeKeywords() followed by either a name or directly a brace; the unnamed form is
	 * recorded as "<anonymous>".
	 */
	@Override
	public void contributeRules() {
		// Enum rules are added before all other type rules and match in any parser state.
		createEnumRules();

		/**
		 * starts scope with <{@link ETokenType#IMPLEMENTATION}> or <{@link ETokenType#INTERFACE}>
		 */
		RecognizerBase<EGenericParserStates> interfaceStart = inState(TOP_LEVEL).markStart()
				.sequence(anyOfType(IMPLEMENTATION, INTERFACE), IDENTIFIER)
				.createNode(TYPE, firstMatchedTokenText(), secondMatchedTokenText()).skipNested(LT, GT)
				.optional(COLON, IDENTIFIER).skipNested(LT, GT)
				.skipNested(LPAREN, RPAREN).skipNested(LT, GT);

		// Alternative with an instance-variable block: the braces are parsed in IN_TYPE, then the
		// members after them up to @end.
		interfaceStart
				.sequence(LBRACE)
				.parseUntil(IN_TYPE)
				.sequence(RBRACE)
				.parseUntil(IN_TYPE)
				.sequence(END)
				.endNode();

		// Alternative without braces: members are parsed directly in IN_TYPE until @end.
		interfaceStart
				.parseUntil(IN_TYPE)
				.sequence(END)
				.endNode();

		// Matches one more ", Name<...>" entry, so "@class A, B;" is consumed up to its semicolon
		// and yields a single META node. Because this forward rule needs the semicolon, "@protocol
		// P;" is taken here, while a @protocol that continues to @end falls to the protocol
		// definition rule.
		RecognizerBase<EGenericParserStates> furtherForwardDeclaration = createRecognizer(
				start -> start
						.sequence(ETokenType.COMMA, ETokenType.IDENTIFIER)
						.skipNested(ETokenType.LT, ETokenType.GT));

		/**
		 * forward declaration
		 *
		 * @class BasePointer;
		 * @class  Base;
		 */
		inState(TOP_LEVEL)
				.sequence(anyOfType(ETokenType.CLASS, ETokenType.PROTOCOL))
				.markStart()
				.sequence(ETokenType.IDENTIFIER)
				.skipNested(ETokenType.LT, ETokenType.GT)
				.repeatedSubRecognizer(furtherForwardDeclaration)
				.sequence(ETokenType.SEMICOLON)
				.createNode(META, "forward declaration", firstMatchedTokenText())
				.endNode();

		/**
		 * starts scope with <{@link ETokenType#PROTOCOL}>
		 *
		 * <p>@example
		 * <p>@Protocol MyProtocol
		 * <p>@required
		 * <p>- (void) someMethod1;
		 * <p>- (void) someMethod2;
		 * <p>@end
		 */
		inState(TOP_LEVEL)
				.markStart()
				.sequence(PROTOCOL, IDENTIFIER)
				.createNode(TYPE, firstMatchedTokenText(), secondMatchedTokenText())
				.skipNested(LT, GT)
				.parseUntil(IN_TYPE)
				.sequence(END)
				.endNode();


		/**
		 * Example1
		 * <code>typedef struct _PointT {
		 * 	int x;
		 * 	int y; } PointT;</code>
		 */
		inState(TOP_LEVEL, IN_MODULE, IN_TYPE)
				.sequence(getTypeKeywords(), delegateParser.getIdentifierMatcher(), LBRACE)
				.createNode(TYPE, firstMatchedTokenText(), secondMatchedTokenText())
				.parseUntil(IN_TYPE)
				.sequence(RBRACE)
				.markStart()
				.optional(SEMICOLON).endNode();


		/**
		 * Example1
		 * <code>typedef struct {
		 * 	int x;
		 * 	int y; } PointT;</code>
		 */
		inState(TOP_LEVEL, IN_MODULE, IN_TYPE)
				.sequence(getTypeKeywords(), LBRACE)
				.createNode(TYPE, firstMatchedTokenText(), "<anonymous>")
				.parseUntil(IN_TYPE)
				.sequence(RBRACE).markStart().optional(SEMICOLON).endNode();
	}

	/**
	 * The two declaration forms differ in where the name token sits among the matched tokens. In
	 * "enum A {" ENUM is token 0 and A is token 1. In "enum class A {" the name is token 2, hence
	 * the indices 1 and 2 passed on.
	 */
	private void createEnumRules() {
		// typedef enum {
		// AAA
		finishEnumDeclaration(inAnyState().sequence(ENUM), "enum", 1);

		// enum class
		finishEnumDeclaration(inAnyState().sequence(ENUM, CLASS), "enum class", 2);

		// Shared prefix for both literal forms: an identifier inside a type body, which is
		// extended twice below.
		RecognizerBase<EGenericParserStates> enumLiteralAlternative = inState(IN_TYPE)
				.sequence(IDENTIFIER);

		// enum
		//  B1,
		finishEnumLiteral(enumLiteralAlternative
				.sequenceBefore(anyOfType(COMMA, RBRACE)));

		// enum
		//  B1 = 1
		finishEnumLiteral(enumLiteralAlternative.sequence(EQ)
				.skipBefore(anyOfType(COMMA, RBRACE)));
	}

	/**
	 * Adds two alternatives to the given prefix. The anonymous form "enum {" creates a TYPE node
	 * that carries only the subtype. The named form checks with sequenceBefore that a brace or
	 * colon follows without consuming it, then skipAfter(LBRACE) passes over an underlying type
	 * such as ": NSInteger". In both forms the body is parsed in IN_TYPE up to the closing brace,
	 * and a trailing semicolon is optional.
	 */
	private static void finishEnumDeclaration(
			RecognizerBase<EGenericParserStates> enumAlternative,
			String subType, int index) {

		// typedef enum {
		// AAA
		enumAlternative.sequence(LBRACE)
				.createNode(TYPE, subType).parseUntil(IN_TYPE).sequence(RBRACE)
				.optional(SEMICOLON).endNode();

		// enum A : NSInteger {
		// B1,
		// };
		enumAlternative.sequence(IDENTIFIER)
				.sequenceBefore(anyOfType(LBRACE, COLON)).skipAfter(LBRACE)
				.createNode(TYPE, subType, ofIndex(index)).parseUntil(IN_TYPE)
				.sequence(RBRACE).optional(SEMICOLON).endNode();
	}

	/**
	 * Creates the literal node and ends it at once, named by the first matched token, the
	 * literal's identifier. The form without an initializer uses sequenceBefore, so a following
	 * closing brace stays unconsumed for the enclosing enum rule's sequence(RBRACE). For "B1 = 1"
	 * the rest is skipped up to the next comma or closing brace.
	 */
	private static void finishEnumLiteral(
			RecognizerBase<EGenericParserStates> enumLiteralAlternative) {
		enumLiteralAlternative
				.createNode(ATTRIBUTE, "enum literal",
						firstMatchedTokenText())
				.endNode();
	}
}
