package eu.galriro.check.framework.shallowparser.languages.java;

import static eu.galriro.check.framework.scanner.ETokenType.ABSTRACT;
import static eu.galriro.check.framework.scanner.ETokenType.AND;
import static eu.galriro.check.framework.scanner.ETokenType.ARROW;
import static eu.galriro.check.framework.scanner.ETokenType.AT_OPERATOR;
import static eu.galriro.check.framework.scanner.ETokenType.BOOLEAN;
import static eu.galriro.check.framework.scanner.ETokenType.BYTE;
import static eu.galriro.check.framework.scanner.ETokenType.CASE;
import static eu.galriro.check.framework.scanner.ETokenType.CHAR;
import static eu.galriro.check.framework.scanner.ETokenType.CLASS;
import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.DEFAULT;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.DOUBLE;
import static eu.galriro.check.framework.scanner.ETokenType.ENUM;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.EXTENDS;
import static eu.galriro.check.framework.scanner.ETokenType.FINAL;
import static eu.galriro.check.framework.scanner.ETokenType.FLOAT;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.IMPORT;
import static eu.galriro.check.framework.scanner.ETokenType.INT;
import static eu.galriro.check.framework.scanner.ETokenType.INTERFACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.LONG;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.LT;
import static eu.galriro.check.framework.scanner.ETokenType.MINUS;
import static eu.galriro.check.framework.scanner.ETokenType.NATIVE;
import static eu.galriro.check.framework.scanner.ETokenType.NEW;
import static eu.galriro.check.framework.scanner.ETokenType.PACKAGE;
import static eu.galriro.check.framework.scanner.ETokenType.PRIVATE;
import static eu.galriro.check.framework.scanner.ETokenType.PROTECTED;
import static eu.galriro.check.framework.scanner.ETokenType.PUBLIC;
import static eu.galriro.check.framework.scanner.ETokenType.QUESTION;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.SHORT;
import static eu.galriro.check.framework.scanner.ETokenType.STATIC;
import static eu.galriro.check.framework.scanner.ETokenType.STRICTFP;
import static eu.galriro.check.framework.scanner.ETokenType.SUPER;
import static eu.galriro.check.framework.scanner.ETokenType.SYNCHRONIZED;
import static eu.galriro.check.framework.scanner.ETokenType.TRANSIENT;
import static eu.galriro.check.framework.scanner.ETokenType.VOID;
import static eu.galriro.check.framework.scanner.ETokenType.VOLATILE;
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

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.EnumSet;
import java.util.List;

/**
 * Shallow parser for Java. It produces META entities for package, imports and annotations (named
 * without "@"; an annotation is a sibling before the annotated entity), TYPE entities for classes,
 * interfaces, enums (with ATTRIBUTE enum literals), records, annotation types and anonymous
 * classes, METHOD entities for methods, static methods, constructors, initializers and lambdas
 * (children of the statement or attribute they occur in), ATTRIBUTE entities for fields (including
 * the initializer) and STATEMENT entities for local variables, simple statements and the control
 * statements with their bodies as children.
 */
public class JavaShallowParser extends CStyleShallowParserBase {

	/** The primitive types and void. */
	private static final EnumSet<ETokenType> PRIMITIVE_TYPES = EnumSet.of(BOOLEAN, BYTE, CHAR, SHORT, INT, LONG,
			FLOAT, DOUBLE, VOID);

	/** The modifier keywords. */
	private static final EnumSet<ETokenType> MODIFIERS = EnumSet.of(PUBLIC, PROTECTED, PRIVATE, STATIC, FINAL,
			ABSTRACT, STRICTFP, SYNCHRONIZED, NATIVE, TRANSIENT, VOLATILE, DEFAULT);

	/** The tokens that may occur within type arguments besides angle brackets. */
	private static final EnumSet<ETokenType> TYPE_ARGUMENT_TOKENS = EnumSet.of(IDENTIFIER, DOT, COMMA, QUESTION,
			EXTENDS, SUPER, LBRACK, RBRACK, AND, AT_OPERATOR, BOOLEAN, BYTE, CHAR, SHORT, INT, LONG, FLOAT, DOUBLE);

	/** The tokens that end the expression body of a lambda (outside of nesting). */
	private static final EnumSet<ETokenType> LAMBDA_EXPRESSION_END = EnumSet.of(COMMA, SEMICOLON, RPAREN, RBRACK,
			RBRACE);

	/** Constructor. */
	public JavaShallowParser() {
		RecognizerBase<EGenericParserStates> modifier = createModifierRecognizer(MODIFIERS);
		RecognizerBase<EGenericParserStates> subExpression = createSubExpressionRecognizer();
		createMetaRules();
		createTypeRules(modifier);
		createMemberRules(modifier, subExpression);
		createStatementRules(modifier, subExpression);
	}

	/**
	 * Creates the recognizer for one modifier, which is one of the given keywords, "sealed",
	 * "non-sealed" or an annotation (after the first modifier, annotations are part of the
	 * entity).
	 */
	private RecognizerBase<EGenericParserStates> createModifierRecognizer(EnumSet<ETokenType> modifiers) {
		RecognizerBase<EGenericParserStates> modifier = createRecognizer(start -> start);
		modifier.sequence(modifiers);
		modifier.sequence("sealed");
		modifier.sequence("non", MINUS, "sealed");
		modifier.sequence(AT_OPERATOR, IDENTIFIER).repeatedSubRecognizer(createQualifiedNamePartRecognizer())
				.skipNested(LPAREN, RPAREN);
		return modifier;
	}

	/** Creates the recognizer for one ".name" part of a qualified name. */
	private RecognizerBase<EGenericParserStates> createQualifiedNamePartRecognizer() {
		return createRecognizer(start -> start.sequence(DOT, IDENTIFIER));
	}

	/**
	 * Creates the recognizer for the entities within expressions: anonymous classes and lambdas.
	 * It also consumes case labels of switch expressions, whose arrows start no lambda.
	 */
	private RecognizerBase<EGenericParserStates> createSubExpressionRecognizer() {
		RecognizerBase<EGenericParserStates> subExpression = createRecognizer(start -> start);
		subExpression.sequence(CASE).skipAfter(ARROW, COLON);

		subExpression.sequence(NEW).markStart().sequence(IDENTIFIER)
				.repeatedSubRecognizer(createQualifiedNamePartRecognizer())
				.createNode(TYPE, "anonymous class", CONCATENATED_MATCHED_TOKENS)
				.skipWith(JavaShallowParser::skipOptionalTypeArguments).sequence(LPAREN)
				.skipAfterWithNesting(RPAREN, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
						TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES, subExpression)
				.sequence(LBRACE).parseUntil(IN_TYPE).sequence(RBRACE).endNode();

		RecognizerBase<EGenericParserStates> expressionBody = createRecognizer(start -> start);
		expressionBody.subRecognizer(subExpression).sequenceBefore(LAMBDA_EXPRESSION_END);
		ITokenMatcher expressionStart = token -> !LAMBDA_EXPRESSION_END.contains(token.getType());
		expressionBody.sequenceBefore(expressionStart)
				.createNode(STATEMENT, "simple statement", firstMatchedTokenText())
				.skipBeforeWithNesting(LAMBDA_EXPRESSION_END, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
						TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES, subExpression)
				.endNode();

		for (RecognizerBase<EGenericParserStates> lambdaHead : List.of(subExpression.sequence(IDENTIFIER, ARROW),
				subExpression.sequence(LPAREN).skipAfterWithNesting(RPAREN, LPAREN, RPAREN).sequence(ARROW))) {
			lambdaHead.sequence(LBRACE).createNode(METHOD, "lambda").parseUntil(IN_METHOD).sequence(RBRACE)
					.endNode();
			lambdaHead.createNode(METHOD, "lambda expression").subRecognizer(expressionBody).endNode();
		}
		return subExpression;
	}

	/** Creates the rules for package, imports and annotations. */
	private void createMetaRules() {
		inState(TOP_LEVEL).sequence(PACKAGE).markStart().skipBefore(SEMICOLON)
				.createNode(META, "package", CONCATENATED_MATCHED_TOKENS).sequence(SEMICOLON).endNode();
		inState(TOP_LEVEL).sequence(IMPORT, STATIC).markStart().skipBefore(SEMICOLON)
				.createNode(META, "static import", CONCATENATED_MATCHED_TOKENS).sequence(SEMICOLON).endNode();
		inState(TOP_LEVEL).sequence(IMPORT).markStart().skipBefore(SEMICOLON)
				.createNode(META, "import", CONCATENATED_MATCHED_TOKENS).sequence(SEMICOLON).endNode();
		inState(TOP_LEVEL, IN_TYPE, IN_METHOD).sequence(AT_OPERATOR).markStart().sequence(IDENTIFIER)
				.repeatedSubRecognizer(createQualifiedNamePartRecognizer())
				.createNode(META, "annotation", CONCATENATED_MATCHED_TOKENS).skipNested(LPAREN, RPAREN).endNode();
		// stray semicolons, e.g. after a class body
		inState(TOP_LEVEL, IN_TYPE).sequence(SEMICOLON);
	}

	/**
	 * Creates the rules for classes, interfaces, records, annotation types and enums, which may
	 * occur in any state. The start tokens of a type run up to "{".
	 */
	private void createTypeRules(RecognizerBase<EGenericParserStates> modifier) {
		RecognizerBase<EGenericParserStates> typeStart = inState(TOP_LEVEL, IN_TYPE, IN_METHOD)
				.repeatedSubRecognizer(modifier).markStart();
		for (RecognizerBase<EGenericParserStates> typeHead : List.of(
				typeStart.sequence(EnumSet.of(CLASS, INTERFACE), IDENTIFIER).createNode(TYPE,
						firstMatchedTokenText(), secondMatchedTokenText()),
				typeStart.sequence("record", IDENTIFIER).createNode(TYPE, "record", secondMatchedTokenText()),
				typeStart.sequence(AT_OPERATOR, INTERFACE, IDENTIFIER).createNode(TYPE, "annotation",
						previousTokenText()))) {
			typeHead.skipBefore(LBRACE).sequence(LBRACE).parseUntil(IN_TYPE).sequence(RBRACE).endNode();
		}

		RecognizerBase<EGenericParserStates> enumLiteral = createRecognizer(start -> start);
		RecognizerBase<EGenericParserStates> literalHead = enumLiteral.repeatedSubRecognizer(modifier).markStart()
				.sequence(IDENTIFIER).sequenceBefore(EnumSet.of(LPAREN, LBRACE, COMMA, SEMICOLON, RBRACE))
				.createNode(ATTRIBUTE, "enum literal", firstMatchedTokenText()).skipNested(LPAREN, RPAREN);
		literalHead.sequence(LBRACE).parseUntil(IN_TYPE).sequence(RBRACE).optional(COMMA).endNode();
		literalHead.optional(COMMA).endNode();
		typeStart.sequence(ENUM, IDENTIFIER).createNode(TYPE, "enum", secondMatchedTokenText()).skipBefore(LBRACE)
				.sequence(LBRACE).repeatedSubRecognizer(enumLiteral).optional(SEMICOLON).parseUntil(IN_TYPE)
				.sequence(RBRACE).endNode();
	}

	/**
	 * Creates the rules for the members of a type: initializers, methods, constructors and
	 * attributes. The start tokens of a method run from the modifiers to "{".
	 */
	private void createMemberRules(RecognizerBase<EGenericParserStates> modifier,
			RecognizerBase<EGenericParserStates> subExpression) {
		inState(IN_TYPE).sequence(STATIC, LBRACE).createNode(METHOD, "static initializer").parseUntil(IN_METHOD)
				.sequence(RBRACE).endNode();
		inState(IN_TYPE).sequence(LBRACE).createNode(METHOD, "non-static initializer").parseUntil(IN_METHOD)
				.sequence(RBRACE).endNode();

		EnumSet<ETokenType> nonStaticModifiers = EnumSet.copyOf(MODIFIERS);
		nonStaticModifiers.remove(STATIC);
		RecognizerBase<EGenericParserStates> staticMethodStart = inState(IN_TYPE)
				.repeatedSubRecognizer(createModifierRecognizer(nonStaticModifiers)).sequence(STATIC)
				.repeatedSubRecognizer(modifier).skipWith(JavaShallowParser::skipOptionalTypeArguments)
				.repeatedSubRecognizer(modifier);
		finishMethod(typePattern(staticMethodStart).markStart().sequence(IDENTIFIER, LPAREN).createNode(METHOD,
				"static method", firstMatchedTokenText()));

		RecognizerBase<EGenericParserStates> methodStart = inState(IN_TYPE).repeatedSubRecognizer(modifier)
				.skipWith(JavaShallowParser::skipOptionalTypeArguments).repeatedSubRecognizer(modifier);
		finishMethod(typePattern(methodStart).markStart().sequence(IDENTIFIER, LPAREN).createNode(METHOD, "method",
				firstMatchedTokenText()));
		finishMethod(methodStart.markStart().sequence(IDENTIFIER, LPAREN).createNode(METHOD, "constructor",
				firstMatchedTokenText()));
		// compact constructor of a record
		methodStart.markStart().sequence(IDENTIFIER, LBRACE).createNode(METHOD, "constructor", firstMatchedTokenText())
				.parseUntil(IN_METHOD).sequence(RBRACE).endNode();

		typePattern(inState(IN_TYPE).repeatedSubRecognizer(modifier)).markStart().sequence(IDENTIFIER)
				.sequenceBefore(EnumSet.of(EQ, SEMICOLON, COMMA, LBRACK))
				.createNode(ATTRIBUTE, "attribute", firstMatchedTokenText())
				.skipAfterWithNesting(SEMICOLON, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
						TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES, subExpression)
				.endNode();
	}

	/**
	 * Completes a method rule after the opening parenthesis of the parameters: the parameters,
	 * array dimensions and throws clause, then a body, a semicolon or an annotation element's
	 * default value.
	 */
	private static void finishMethod(RecognizerBase<EGenericParserStates> methodHead) {
		RecognizerBase<EGenericParserStates> afterHeader = methodHead.skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
				.skipBefore(LBRACE, SEMICOLON, DEFAULT);
		afterHeader.sequence(LBRACE).parseUntil(IN_METHOD).sequence(RBRACE).endNode();
		afterHeader.sequence(SEMICOLON).endNode();
		afterHeader.sequence(DEFAULT).skipAfterWithNesting(SEMICOLON, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
				TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES).endNode();
	}

	/**
	 * Creates the statement rules: labels (which create no entity), the arrow forms of case and
	 * default, synchronized blocks, local variables, the C control statements and simple
	 * statements.
	 */
	private void createStatementRules(RecognizerBase<EGenericParserStates> modifier,
			RecognizerBase<EGenericParserStates> subExpression) {
		inState(IN_METHOD).sequence(IDENTIFIER, COLON);
		appendBody(inState(IN_METHOD).sequence(CASE).skipBefore(ARROW, COLON).sequence(ARROW).createNode(STATEMENT,
				"case", INNER_MATCHED_TOKENS),
				RecognizerBase::endNode);
		appendBody(inState(IN_METHOD).sequence(DEFAULT, ARROW).createNode(STATEMENT, "default"),
				RecognizerBase::endNode);
		withCondition(inState(IN_METHOD).sequence(SYNCHRONIZED).createNode(STATEMENT, "synchronized"), subExpression)
				.sequence(LBRACE).parseUntil(IN_METHOD).sequence(RBRACE).endNode();

		typePattern(inState(IN_METHOD).repeatedSubRecognizer(modifier)).markStart().sequence(IDENTIFIER)
				.sequenceBefore(EnumSet.of(EQ, SEMICOLON, COMMA, LBRACK))
				.createNode(STATEMENT, "local variable", firstMatchedTokenText())
				.skipAfterWithNesting(SEMICOLON, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
						TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES, subExpression)
				.endNode();

		createControlStatementRules(subExpression);
		createSimpleStatementRule(subExpression);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * A Java type is a (qualified) name or primitive type with type arguments, array dimensions
	 * and type annotations (without arguments) after the first name.
	 */
	@Override
	protected RecognizerBase<EGenericParserStates> typePattern(RecognizerBase<EGenericParserStates> currentState) {
		return currentState.skipWith(JavaShallowParser::skipType);
	}

	/** {@inheritDoc} */
	@Override
	protected EnumSet<ETokenType> getTypeKeywords() {
		return EnumSet.of(CLASS, INTERFACE, ENUM);
	}

	/** Returns the index after the type starting at the given index, or -1 if there is none. */
	public static int skipType(List<IToken> tokens, int index) {
		if (!hasTypeAt(tokens, index, IDENTIFIER) && !(index < tokens.size()
				&& PRIMITIVE_TYPES.contains(tokens.get(index).getType()))) {
			return -1;
		}
		int current = index + 1;
		while (true) {
			if (hasTypeAt(tokens, current, DOT) && hasTypeAt(tokens, current + 1, IDENTIFIER)
					|| hasTypeAt(tokens, current, LBRACK) && hasTypeAt(tokens, current + 1, RBRACK)
					|| hasTypeAt(tokens, current, AT_OPERATOR) && hasTypeAt(tokens, current + 1, IDENTIFIER)) {
				current += 2;
			} else if (hasTypeAt(tokens, current, LT)) {
				current = skipOptionalTypeArguments(tokens, current);
				if (current < 0) {
					return -1;
				}
			} else {
				return current;
			}
		}
	}

	/** Skips the optional type arguments at the given index that hold only Java type argument tokens. */
	public static int skipOptionalTypeArguments(List<IToken> tokens, int index) {
		return skipOptionalTypeArguments(tokens, index, TYPE_ARGUMENT_TOKENS);
	}
}
