package eu.galriro.check.framework.shallowparser.languages.xtend;

import static eu.galriro.check.framework.scanner.ETokenType.ABSTRACT;
import static eu.galriro.check.framework.scanner.ETokenType.ANNOTATION;
import static eu.galriro.check.framework.scanner.ETokenType.AS;
import static eu.galriro.check.framework.scanner.ETokenType.AT_OPERATOR;
import static eu.galriro.check.framework.scanner.ETokenType.CLASS;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.DEF;
import static eu.galriro.check.framework.scanner.ETokenType.DISPATCH;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.ELSE;
import static eu.galriro.check.framework.scanner.ETokenType.ENUM;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.EXTENSION;
import static eu.galriro.check.framework.scanner.ETokenType.FINAL;
import static eu.galriro.check.framework.scanner.ETokenType.HASH;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.IMPORT;
import static eu.galriro.check.framework.scanner.ETokenType.INSTANCEOF;
import static eu.galriro.check.framework.scanner.ETokenType.INTERFACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.MINUSMINUS;
import static eu.galriro.check.framework.scanner.ETokenType.MULT;
import static eu.galriro.check.framework.scanner.ETokenType.NEW;
import static eu.galriro.check.framework.scanner.ETokenType.NOT;
import static eu.galriro.check.framework.scanner.ETokenType.OVERRIDE;
import static eu.galriro.check.framework.scanner.ETokenType.PACKAGE;
import static eu.galriro.check.framework.scanner.ETokenType.PLUSPLUS;
import static eu.galriro.check.framework.scanner.ETokenType.PRIVATE;
import static eu.galriro.check.framework.scanner.ETokenType.PROTECTED;
import static eu.galriro.check.framework.scanner.ETokenType.PUBLIC;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RETURN;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.STATIC;
import static eu.galriro.check.framework.scanner.ETokenType.STRING_LITERAL;
import static eu.galriro.check.framework.scanner.ETokenType.SYNCHRONIZED;
import static eu.galriro.check.framework.scanner.ETokenType.THROW;
import static eu.galriro.check.framework.scanner.ETokenType.THROWS;
import static eu.galriro.check.framework.scanner.ETokenType.VAL;
import static eu.galriro.check.framework.scanner.ETokenType.VAR;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.ATTRIBUTE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.META;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.METHOD;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.TYPE;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.firstMatchedTokenText;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.previousTokenText;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.secondMatchedTokenText;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_METHOD;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_TYPE;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.TOP_LEVEL;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;
import eu.galriro.check.framework.shallowparser.languages.java.JavaShallowParser;

import java.util.EnumSet;
import java.util.List;

/**
 * Shallow parser for Xtend, producing the same entities as the {@link JavaShallowParser}: META
 * package, import, static import and annotation; TYPE class, interface, enum and annotation;
 * METHOD method, static method (both declared with def or override) and constructor (named
 * "new"); ATTRIBUTE attribute and enum literal; STATEMENT local variable (val or var), simple
 * statement and the control statements. Semicolons are optional in Xtend: a declaration or
 * expression also ends before a token on a new line, unless the line break is within brackets or
 * an operator joins the two lines.
 */
public class XtendShallowParser extends CStyleShallowParserBase {

	/** The modifiers of types and members (def and override start methods and are not included). */
	private static final EnumSet<ETokenType> MODIFIERS = EnumSet.of(PUBLIC, PROTECTED, PRIVATE, PACKAGE, STATIC,
			FINAL, ABSTRACT, DISPATCH, SYNCHRONIZED, VAL, VAR, EXTENSION);

	/** The tokens after which an expression continues on the next line. */
	private static final EnumSet<ETokenType> CONTINUED_AFTER = EnumSet.of(DOT, COMMA, RETURN, THROW, NEW, AS,
			INSTANCEOF, ELSE);

	/** Operators that do not join a line with the previous one (prefix or postfix operators). */
	private static final EnumSet<ETokenType> NON_JOINING_OPERATORS = EnumSet.of(NOT, PLUSPLUS, MINUSMINUS,
			AT_OPERATOR, HASH);

	/** Resolves "static method" if the matched tokens contain static, "method" otherwise. */
	private static final INameResolver METHOD_SUBTYPE = (tokens, startIndex,
			endIndex) -> TokenStreamUtils.containsAny(tokens, startIndex, endIndex, STATIC) ? "static method" : "method";

	/** Constructor. */
	public XtendShallowParser() {
		RecognizerBase<EGenericParserStates> modifier = createRecognizer(start -> start);
		modifier.sequence(MODIFIERS);
		modifier.sequence(AT_OPERATOR, IDENTIFIER).repeatedSubRecognizer(createQualifiedNamePartRecognizer())
				.skipNested(LPAREN, RPAREN);
		createMetaRules();
		createTypeRules(modifier);
		createMemberRules(modifier);
		createStatementRules();
	}

	/** Creates the recognizer for one ".name" part of a qualified name. */
	private RecognizerBase<EGenericParserStates> createQualifiedNamePartRecognizer() {
		return createRecognizer(start -> start.sequence(DOT, IDENTIFIER));
	}

	/** Creates the rules for package, imports and annotations. */
	private void createMetaRules() {
		RecognizerBase<EGenericParserStates> starImport = createRecognizer(start -> start.sequence(DOT, MULT));
		inState(TOP_LEVEL).sequence(PACKAGE).markStart().sequence(IDENTIFIER)
				.repeatedSubRecognizer(createQualifiedNamePartRecognizer())
				.createNode(META, "package", CONCATENATED_MATCHED_TOKENS).optional(SEMICOLON).endNode();
		finishImport(inState(TOP_LEVEL).sequence(IMPORT, STATIC, EXTENSION), "static import", starImport);
		finishImport(inState(TOP_LEVEL).sequence(IMPORT, STATIC), "static import", starImport);
		finishImport(inState(TOP_LEVEL).sequence(IMPORT), "import", starImport);
		inState(TOP_LEVEL, IN_TYPE, IN_METHOD).sequence(AT_OPERATOR).markStart().sequence(IDENTIFIER)
				.repeatedSubRecognizer(createQualifiedNamePartRecognizer())
				.createNode(META, "annotation", CONCATENATED_MATCHED_TOKENS).skipNested(LPAREN, RPAREN).endNode();
		inState(TOP_LEVEL, IN_TYPE).sequence(SEMICOLON);
	}

	/** Completes an import rule after its keywords: the (qualified) name, maybe ending in ".*". */
	private void finishImport(RecognizerBase<EGenericParserStates> importStart, String subtype,
			RecognizerBase<EGenericParserStates> starImport) {
		importStart.markStart().sequence(IDENTIFIER).repeatedSubRecognizer(createQualifiedNamePartRecognizer())
				.repeatedSubRecognizer(starImport).createNode(META, subtype, CONCATENATED_MATCHED_TOKENS)
				.optional(SEMICOLON).endNode();
	}

	/** Creates the rules for classes, interfaces, annotation types and enums. */
	private void createTypeRules(RecognizerBase<EGenericParserStates> modifier) {
		RecognizerBase<EGenericParserStates> typeStart = inState(TOP_LEVEL, IN_TYPE, IN_METHOD)
				.repeatedSubRecognizer(modifier).markStart();
		typeStart.sequence(EnumSet.of(CLASS, INTERFACE, ANNOTATION), IDENTIFIER)
				.createNode(TYPE, firstMatchedTokenText(), secondMatchedTokenText()).skipBefore(LBRACE)
				.sequence(LBRACE).parseUntil(IN_TYPE).sequence(RBRACE).endNode();

		RecognizerBase<EGenericParserStates> enumLiteral = createRecognizer(start -> start.sequence(IDENTIFIER)
				.createNode(ATTRIBUTE, "enum literal", firstMatchedTokenText()).optional(COMMA).endNode());
		typeStart.sequence(ENUM, IDENTIFIER).createNode(TYPE, "enum", secondMatchedTokenText()).sequence(LBRACE)
				.repeatedSubRecognizer(enumLiteral).optional(SEMICOLON).sequence(RBRACE).endNode();
	}

	/** Creates the rules for methods, constructors and attributes. */
	private void createMemberRules(RecognizerBase<EGenericParserStates> modifier) {
		RecognizerBase<EGenericParserStates> throwsClause = createRecognizer(
				start -> start.sequence(EnumSet.of(THROWS, COMMA)).skipWith(JavaShallowParser::skipType));
		for (RecognizerBase<EGenericParserStates> methodHead : List.of(
				inState(IN_TYPE).repeatedSubRecognizer(modifier).sequence(EnumSet.of(DEF, OVERRIDE))
						.repeatedSubRecognizer(modifier).skipWith(JavaShallowParser::skipOptionalTypeArguments)
						.skipBefore(LPAREN, LBRACE, RBRACE, SEMICOLON).sequenceBefore(LPAREN)
						.createNode(METHOD, METHOD_SUBTYPE, previousTokenText()),
				inState(IN_TYPE).repeatedSubRecognizer(modifier).sequence(NEW).sequenceBefore(LPAREN)
						.createNode(METHOD, "constructor", previousTokenText()))) {
			RecognizerBase<EGenericParserStates> afterHeader = methodHead.skipNested(LPAREN, RPAREN)
					.repeatedSubRecognizer(throwsClause);
			afterHeader.sequence(LBRACE).parseUntil(IN_METHOD).sequence(RBRACE).endNode();
			afterHeader.sequence(STRING_LITERAL).endNode();
			afterHeader.optional(SEMICOLON).endNode();
		}

		createDeclarationRules(inState(IN_TYPE).repeatedSubRecognizer(modifier), ATTRIBUTE, "attribute");
	}

	/**
	 * Completes declaration rules for the given start: an optional type, the name and the rest of
	 * the declaration (see {@link #skipDeclarationRest(List, int)}).
	 */
	private void createDeclarationRules(RecognizerBase<EGenericParserStates> declarationStart,
			EShallowEntityType type, String subtype) {
		for (RecognizerBase<EGenericParserStates> beforeName : List.of(typePattern(declarationStart),
				declarationStart)) {
			beforeName.markStart().sequence(IDENTIFIER).createNode(type, subtype, firstMatchedTokenText())
					.skipWith(XtendShallowParser::skipDeclarationRest).endNode();
		}
	}

	/**
	 * Creates the statement rules: local variables, the control statements and simple statements
	 * (expressions).
	 */
	private void createStatementRules() {
		createDeclarationRules(inState(IN_METHOD).sequence(EnumSet.of(VAL, VAR)), STATEMENT, "local variable");
		createControlStatementRules(null);
		inState(IN_METHOD).createNode(STATEMENT, "simple statement", firstMatchedTokenText())
				.skipWith(XtendShallowParser::skipExpression).endNode();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Xtend types are written as in Java.
	 */
	@Override
	protected RecognizerBase<EGenericParserStates> typePattern(RecognizerBase<EGenericParserStates> currentState) {
		return currentState.skipWith(JavaShallowParser::skipType);
	}

	/** {@inheritDoc} */
	@Override
	protected EnumSet<ETokenType> getTypeKeywords() {
		return EnumSet.of(CLASS, INTERFACE, ENUM, ANNOTATION);
	}

	/**
	 * Returns the index after the rest of a declaration following its name: an initializer ("="
	 * and an expression), a semicolon or nothing if the declaration ends at a line break or "}".
	 * Returns -1 if the name is followed by anything else.
	 */
	private static int skipDeclarationRest(List<IToken> tokens, int index) {
		if (index >= tokens.size() || tokens.get(index).getType() == RBRACE
				|| startsNewLine(tokens.get(index - 1), tokens.get(index))) {
			return index;
		}
		if (tokens.get(index).getType() == SEMICOLON) {
			return index + 1;
		}
		if (tokens.get(index).getType() == EQ) {
			return skipExpression(tokens, index + 1);
		}
		return -1;
	}

	/**
	 * Returns the index after the expression starting at the given index (including a closing
	 * semicolon), or -1 if there is none. The expression ends before a closing bracket without
	 * opening one or a token that starts a new line and is not joined to the previous line (see
	 * class comment).
	 */
	private static int skipExpression(List<IToken> tokens, int index) {
		int depth = 0;
		int current = index;
		for (; current < tokens.size(); current++) {
			IToken token = tokens.get(current);
			if (depth == 0) {
				if (token.getType() == SEMICOLON) {
					return current + 1;
				}
				if (TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES.contains(token.getType())
						|| current > index && startsNewLine(tokens.get(current - 1), token)
								&& !joinsLines(tokens.get(current - 1), token)) {
					break;
				}
			}
			if (TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES.contains(token.getType())) {
				depth += 1;
			} else if (TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES.contains(token.getType())) {
				depth -= 1;
			}
		}
		if (current == index) {
			return -1;
		}
		return current;
	}

	/** Returns whether the token starts on a later line than the one the previous token ends on. */
	private static boolean startsNewLine(IToken previous, IToken token) {
		return token.getLineNumber() > previous.getEndLineNumber();
	}

	/** Returns whether an operator or similar token joins the lines of the two tokens. */
	private static boolean joinsLines(IToken previous, IToken token) {
		ETokenType previousType = previous.getType();
		ETokenType type = token.getType();
		return CONTINUED_AFTER.contains(previousType)
				|| previousType.isOperator() && !NON_JOINING_OPERATORS.contains(previousType)
				|| type == DOT || type == ELSE || type.isOperator() && !NON_JOINING_OPERATORS.contains(type);
	}
}
