package eu.galriro.check.framework.shallowparser.languages.cs;

import static eu.galriro.check.framework.scanner.ETokenType.ABSTRACT;
import static eu.galriro.check.framework.scanner.ETokenType.BOOL;
import static eu.galriro.check.framework.scanner.ETokenType.BYTE;
import static eu.galriro.check.framework.scanner.ETokenType.CHAR;
import static eu.galriro.check.framework.scanner.ETokenType.CHECKED;
import static eu.galriro.check.framework.scanner.ETokenType.CLASS;
import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.COMP;
import static eu.galriro.check.framework.scanner.ETokenType.CONST;
import static eu.galriro.check.framework.scanner.ETokenType.DECIMAL;
import static eu.galriro.check.framework.scanner.ETokenType.DELEGATE;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.DOUBLE;
import static eu.galriro.check.framework.scanner.ETokenType.DOUBLE_ARROW;
import static eu.galriro.check.framework.scanner.ETokenType.DOUBLE_COLON;
import static eu.galriro.check.framework.scanner.ETokenType.ENUM;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.EVENT;
import static eu.galriro.check.framework.scanner.ETokenType.EXPLICIT;
import static eu.galriro.check.framework.scanner.ETokenType.EXTERN;
import static eu.galriro.check.framework.scanner.ETokenType.FIXED;
import static eu.galriro.check.framework.scanner.ETokenType.FLOAT;
import static eu.galriro.check.framework.scanner.ETokenType.FOREACH;
import static eu.galriro.check.framework.scanner.ETokenType.GT;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.IMPLICIT;
import static eu.galriro.check.framework.scanner.ETokenType.IN;
import static eu.galriro.check.framework.scanner.ETokenType.INT;
import static eu.galriro.check.framework.scanner.ETokenType.INTERFACE;
import static eu.galriro.check.framework.scanner.ETokenType.INTERNAL;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.LOCK;
import static eu.galriro.check.framework.scanner.ETokenType.LONG;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.LT;
import static eu.galriro.check.framework.scanner.ETokenType.NAMESPACE;
import static eu.galriro.check.framework.scanner.ETokenType.NEW;
import static eu.galriro.check.framework.scanner.ETokenType.OBJECT;
import static eu.galriro.check.framework.scanner.ETokenType.OPERATOR;
import static eu.galriro.check.framework.scanner.ETokenType.OUT;
import static eu.galriro.check.framework.scanner.ETokenType.OVERRIDE;
import static eu.galriro.check.framework.scanner.ETokenType.PREPROCESSOR_DIRECTIVE;
import static eu.galriro.check.framework.scanner.ETokenType.PRIVATE;
import static eu.galriro.check.framework.scanner.ETokenType.PROTECTED;
import static eu.galriro.check.framework.scanner.ETokenType.PUBLIC;
import static eu.galriro.check.framework.scanner.ETokenType.QUESTION;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.READONLY;
import static eu.galriro.check.framework.scanner.ETokenType.REF;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RSHIFT;
import static eu.galriro.check.framework.scanner.ETokenType.SBYTE;
import static eu.galriro.check.framework.scanner.ETokenType.SEALED;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.SHORT;
import static eu.galriro.check.framework.scanner.ETokenType.STATIC;
import static eu.galriro.check.framework.scanner.ETokenType.STRING;
import static eu.galriro.check.framework.scanner.ETokenType.STRUCT;
import static eu.galriro.check.framework.scanner.ETokenType.SWITCH;
import static eu.galriro.check.framework.scanner.ETokenType.THIS;
import static eu.galriro.check.framework.scanner.ETokenType.UINT;
import static eu.galriro.check.framework.scanner.ETokenType.ULONG;
import static eu.galriro.check.framework.scanner.ETokenType.UNCHECKED;
import static eu.galriro.check.framework.scanner.ETokenType.UNSAFE;
import static eu.galriro.check.framework.scanner.ETokenType.USHORT;
import static eu.galriro.check.framework.scanner.ETokenType.USING;
import static eu.galriro.check.framework.scanner.ETokenType.VIRTUAL;
import static eu.galriro.check.framework.scanner.ETokenType.VOID;
import static eu.galriro.check.framework.scanner.ETokenType.VOLATILE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.ATTRIBUTE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.META;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.METHOD;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.TYPE;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.firstMatchedTokenText;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.secondMatchedTokenText;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_METHOD;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_MODULE;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_TYPE;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.TOP_LEVEL;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shallow parser for C#. It produces META entities for using directives (subtype <code>using</code>, named
 * after the imported namespace; an alias directive has the subtype <code>using alias</code>), file-scoped
 * namespaces and attributes in brackets (siblings before the entity they belong to), TYPE entities for
 * namespaces, classes, structs, interfaces, records, enums (with ATTRIBUTE enum literals) and delegates,
 * METHOD entities for methods, constructors, destructors, operators, property and event accessors, local
 * functions, lambdas and anonymous methods, ATTRIBUTE entities for fields, properties, events and indexers
 * (the accessors are their children) and STATEMENT entities for local variables, simple statements (a
 * <code>goto</code> is a simple statement named <code>goto</code>) and the control statements, among them
 * <code>foreach</code>, <code>using</code>, <code>lock</code> and <code>fixed</code>, with their bodies as
 * children; statements may also stand at the top level of a file. Preprocessor directives create no entity.
 */
public class CsShallowParser extends CStyleShallowParserBase {

	/** The built-in types. */
	private static final EnumSet<ETokenType> PRIMITIVE_TYPES = EnumSet.of(BOOL, BYTE, SBYTE, CHAR, DECIMAL, DOUBLE,
			FLOAT, INT, UINT, LONG, ULONG, OBJECT, SHORT, USHORT, STRING, VOID);

	/** The modifier keywords of types and members. */
	private static final EnumSet<ETokenType> MODIFIERS = EnumSet.of(PUBLIC, PROTECTED, PRIVATE, INTERNAL, STATIC,
			ABSTRACT, SEALED, VIRTUAL, OVERRIDE, READONLY, CONST, EXTERN, UNSAFE, VOLATILE, NEW, EVENT, REF, FIXED,
			IMPLICIT, EXPLICIT);

	/** The modifiers (keywords and contextual keywords) of local variables and local functions. */
	private static final Set<Object> LOCAL_MODIFIERS = Set.of(CONST, REF, READONLY, USING, STATIC, UNSAFE, "await",
			"scoped", "async");

	/** The contextual keywords that are modifiers of types and members. */
	private static final Set<String> CONTEXTUAL_MODIFIERS = Set.of("partial", "async", "required", "file");

	/** The names of property and event accessors. */
	private static final Set<String> ACCESSOR_NAMES = Set.of("get", "set", "init", "add", "remove");

	/** The identifiers that start an expression rather than a type. */
	private static final Set<String> NO_TYPE_NAMES = Set.of("await", "yield", "nameof");

	/** The tokens that may occur within type arguments besides angle brackets. */
	private static final EnumSet<ETokenType> TYPE_ARGUMENT_TOKENS = EnumSet.of(IDENTIFIER, DOT, DOUBLE_COLON, COMMA,
			QUESTION, LBRACK, RBRACK, LPAREN, RPAREN, IN, OUT, BOOL, BYTE, SBYTE, CHAR, DECIMAL, DOUBLE, FLOAT, INT,
			UINT, LONG, ULONG, OBJECT, SHORT, USHORT, STRING);

	/** The tokens that end the expression body of a lambda (outside of nesting). */
	private static final EnumSet<ETokenType> EXPRESSION_END = EnumSet.of(COMMA, SEMICOLON, RPAREN, RBRACK, RBRACE);

	/**
	 * Resolves the name of a member: the last identifier (or <code>this</code> of an indexer) of the matched
	 * tokens outside of type arguments, e.g. <code>Bar</code> for <code>IFoo&lt;T&gt;.Bar&lt;U&gt;(</code>.
	 */
	private static final INameResolver MEMBER_NAME = (tokens, startIndex, endIndex) -> {
		int depth = 0;
		for (int i = endIndex - 1; i >= startIndex; i--) {
			ETokenType type = tokens.get(i).getType();
			if (type == GT) {
				depth += 1;
			} else if (type == RSHIFT) {
				depth += 2;
			} else if (type == LT) {
				depth -= 1;
			} else if (depth == 0 && (type == IDENTIFIER || type == THIS)) {
				return tokens.get(i).getText();
			}
		}
		return null;
	};

	/** Constructor. */
	public CsShallowParser() {
		RecognizerBase<EGenericParserStates> modifier = createRecognizer(start -> start);
		modifier.sequence(MODIFIERS);
		modifier.sequence((ITokenMatcher) token -> token.getType() == IDENTIFIER
				&& CONTEXTUAL_MODIFIERS.contains(token.getText()));
		RecognizerBase<EGenericParserStates> subExpression = createSubExpressionRecognizer();
		RecognizerBase<EGenericParserStates> expressionBody = createExpressionBodyRecognizer(subExpression);
		createMetaRules();
		createTypeRules(modifier);
		createMemberRules(modifier, subExpression, expressionBody);
		createStatementRules(subExpression, expressionBody);
	}

	/**
	 * Creates the recognizer for the entities within expressions: lambdas and anonymous methods. It also
	 * consumes the arms of switch expressions, whose arrows start no lambda.
	 */
	private RecognizerBase<EGenericParserStates> createSubExpressionRecognizer() {
		RecognizerBase<EGenericParserStates> subExpression = createRecognizer(start -> start);
		subExpression.sequence(SWITCH, LBRACE).skipAfterWithNesting(RBRACE, LBRACE, RBRACE);
		RecognizerBase<EGenericParserStates> expressionBody = createExpressionBodyRecognizer(subExpression);

		subExpression.sequence(DELEGATE).createNode(METHOD, "anonymous method").skipNested(LPAREN, RPAREN)
				.sequence(LBRACE).parseUntil(IN_METHOD).sequence(RBRACE).endNode();
		RecognizerBase<EGenericParserStates> lambdaStart = subExpression.optional("async").optional(STATIC);
		for (RecognizerBase<EGenericParserStates> lambdaHead : List.of(lambdaStart.sequence(IDENTIFIER, DOUBLE_ARROW),
				lambdaStart.sequence(LPAREN).skipAfterWithNesting(RPAREN, LPAREN, RPAREN).sequence(DOUBLE_ARROW))) {
			lambdaHead.sequence(LBRACE).createNode(METHOD, "lambda").parseUntil(IN_METHOD).sequence(RBRACE).endNode();
			lambdaHead.createNode(METHOD, "lambda expression").subRecognizer(expressionBody).endNode();
		}
		return subExpression;
	}

	/**
	 * Creates the recognizer for the expression body of a lambda or member: a simple statement up to the end
	 * of the expression (which it does not consume), or a sub expression (e.g. a lambda) filling it.
	 */
	private RecognizerBase<EGenericParserStates> createExpressionBodyRecognizer(
			RecognizerBase<EGenericParserStates> subExpression) {
		RecognizerBase<EGenericParserStates> expressionBody = createRecognizer(start -> start);
		expressionBody.subRecognizer(subExpression).sequenceBefore(EXPRESSION_END);
		ITokenMatcher expressionStart = token -> !EXPRESSION_END.contains(token.getType());
		expressionBody.sequenceBefore(expressionStart).createNode(STATEMENT, "simple statement", firstMatchedTokenText())
				.skipBeforeWithNesting(EXPRESSION_END, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
						TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES, subExpression)
				.endNode();
		return expressionBody;
	}

	/** Creates the rules for using directives, namespaces, attributes and preprocessor directives. */
	private void createMetaRules() {
		inAnyState().sequence(PREPROCESSOR_DIRECTIVE);
		RecognizerBase<EGenericParserStates> using = inState(TOP_LEVEL, IN_MODULE).optional("global").sequence(USING)
				.markStart();
		using.sequence(IDENTIFIER, EQ).createNode(META, "using alias", firstMatchedTokenText()).skipAfter(SEMICOLON)
				.endNode();
		using.optional(STATIC).markStart().skipWith(CsShallowParser::skipType).sequenceBefore(SEMICOLON)
				.createNode(META, "using", CONCATENATED_MATCHED_TOKENS).sequence(SEMICOLON).endNode();
		inState(TOP_LEVEL, IN_MODULE).sequence(EXTERN, "alias", IDENTIFIER, SEMICOLON)
				.createNode(META, "extern alias", INameResolver.ofIndex(2)).endNode();
		RecognizerBase<EGenericParserStates> namespace = inState(TOP_LEVEL, IN_MODULE).sequence(NAMESPACE).markStart()
				.skipBefore(LBRACE, SEMICOLON);
		namespace.sequenceBefore(SEMICOLON).createNode(META, "namespace", CONCATENATED_MATCHED_TOKENS)
				.sequence(SEMICOLON).endNode();
		namespace.createNode(TYPE, "namespace", CONCATENATED_MATCHED_TOKENS).sequence(LBRACE).parseUntil(IN_MODULE)
				.sequence(RBRACE).optional(SEMICOLON).endNode();
		inState(TOP_LEVEL, IN_MODULE, IN_TYPE).sequence(LBRACK).optional(IDENTIFIER, COLON).markStart()
				.sequenceBefore(IDENTIFIER).createNode(META, "attribute", firstMatchedTokenText())
				.skipAfterWithNesting(RBRACK, LBRACK, RBRACK).endNode();
		// stray semicolons, e.g. after a type body
		inState(TOP_LEVEL, IN_MODULE, IN_TYPE).sequence(SEMICOLON);
	}

	/**
	 * Creates the rules for classes, structs, interfaces, records, enums and delegates. The start tokens of a
	 * type run up to "{" (records may end with ";" instead of a body).
	 */
	private void createTypeRules(RecognizerBase<EGenericParserStates> modifier) {
		RecognizerBase<EGenericParserStates> typeStart = inState(TOP_LEVEL, IN_MODULE, IN_TYPE)
				.repeatedSubRecognizer(modifier).markStart();
		for (RecognizerBase<EGenericParserStates> typeHead : List.of(
				typeStart.sequence(EnumSet.of(CLASS, STRUCT, INTERFACE), IDENTIFIER).createNode(TYPE,
						firstMatchedTokenText(), secondMatchedTokenText()),
				typeStart.sequence("record").optional(EnumSet.of(CLASS, STRUCT)).sequence(IDENTIFIER).createNode(TYPE,
						"record", INameResolver.previousTokenText()))) {
			RecognizerBase<EGenericParserStates> afterHead = typeHead.skipBefore(LBRACE, SEMICOLON);
			afterHead.sequence(LBRACE).parseUntil(IN_TYPE).sequence(RBRACE).optional(SEMICOLON).endNode();
			afterHead.sequence(SEMICOLON).endNode();
		}

		RecognizerBase<EGenericParserStates> enumLiteral = createRecognizer(start -> start);
		enumLiteral.sequence(PREPROCESSOR_DIRECTIVE);
		enumLiteral.sequence(LBRACK).skipAfterWithNesting(RBRACK, LBRACK, RBRACK);
		enumLiteral.sequence(IDENTIFIER).createNode(ATTRIBUTE, "enum literal", firstMatchedTokenText())
				.skipBeforeWithNesting(EnumSet.of(COMMA, RBRACE), LPAREN, RPAREN).optional(COMMA).endNode();
		typeStart.sequence(ENUM, IDENTIFIER).createNode(TYPE, "enum", secondMatchedTokenText()).skipBefore(LBRACE)
				.sequence(LBRACE).repeatedSubRecognizer(enumLiteral).sequence(RBRACE).optional(SEMICOLON).endNode();

		typePattern(typeStart.sequence(DELEGATE)).skipWith(CsShallowParser::skipMemberName).sequence(LPAREN)
				.createNode(TYPE, "delegate", MEMBER_NAME).skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
				.skipAfter(SEMICOLON).endNode();
	}

	/**
	 * Creates the rules for the members of a type: accessors, methods, constructors, destructors, operators,
	 * indexers, properties, events and fields.
	 */
	private void createMemberRules(RecognizerBase<EGenericParserStates> modifier,
			RecognizerBase<EGenericParserStates> subExpression, RecognizerBase<EGenericParserStates> expressionBody) {
		RecognizerBase<EGenericParserStates> memberStart = inState(IN_TYPE).repeatedSubRecognizer(modifier);
		finishMethod(memberStart.markStart().sequence((ITokenMatcher) token -> token.getType() == IDENTIFIER
				&& ACCESSOR_NAMES.contains(token.getText())).sequenceBefore(EnumSet.of(LBRACE, SEMICOLON, DOUBLE_ARROW))
				.createNode(METHOD, "accessor", firstMatchedTokenText()), expressionBody);
		finishMethod(typePattern(memberStart).markStart().skipWith(CsShallowParser::skipMemberName).sequence(LPAREN)
				.createNode(METHOD, "method", MEMBER_NAME).skipAfterWithNesting(RPAREN, LPAREN, RPAREN), expressionBody);
		finishMethod(memberStart.markStart().sequence(IDENTIFIER, LPAREN)
				.createNode(METHOD, "constructor", firstMatchedTokenText()).skipAfterWithNesting(RPAREN, LPAREN, RPAREN),
				expressionBody);
		finishMethod(memberStart.sequence(COMP).markStart().sequence(IDENTIFIER, LPAREN)
				.createNode(METHOD, "destructor", firstMatchedTokenText()).skipAfterWithNesting(RPAREN, LPAREN, RPAREN),
				expressionBody);
		for (RecognizerBase<EGenericParserStates> operatorStart : List.of(memberStart, typePattern(memberStart))) {
			finishMethod(operatorStart.markStart().sequence(OPERATOR).skipBefore(LPAREN).sequence(LPAREN)
					.createNode(METHOD, "operator", firstMatchedTokenText()).skipAfterWithNesting(RPAREN, LPAREN, RPAREN),
					expressionBody);
		}

		RecognizerBase<EGenericParserStates> indexer = typePattern(memberStart).markStart()
				.skipWith(CsShallowParser::skipInterfacePrefix).sequence(THIS, LBRACK)
				.createNode(ATTRIBUTE, "indexer", MEMBER_NAME).skipAfterWithNesting(RBRACK, LBRACK, RBRACK);
		RecognizerBase<EGenericParserStates> property = typePattern(memberStart).markStart()
				.skipWith(CsShallowParser::skipMemberName).sequenceBefore(EnumSet.of(LBRACE, DOUBLE_ARROW))
				.createNode(ATTRIBUTE, "property", MEMBER_NAME);
		for (RecognizerBase<EGenericParserStates> propertyHead : List.of(indexer, property)) {
			RecognizerBase<EGenericParserStates> afterAccessors = propertyHead.sequence(LBRACE).parseUntil(IN_TYPE)
					.sequence(RBRACE);
			afterAccessors.sequence(EQ).skipAfterWithNesting(SEMICOLON, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
					TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES, subExpression).endNode();
			afterAccessors.endNode();
			propertyHead.sequence(DOUBLE_ARROW).subRecognizer(expressionBody).sequence(SEMICOLON).endNode();
		}

		typePattern(memberStart).markStart().sequence(IDENTIFIER).sequenceBefore(EnumSet.of(EQ, SEMICOLON, COMMA))
				.createNode(ATTRIBUTE, "attribute", firstMatchedTokenText())
				.skipAfterWithNesting(SEMICOLON, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
						TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES, subExpression)
				.endNode();
	}

	/**
	 * Completes a method rule after its parameters: a constructor initializer or type parameter constraints,
	 * then a body, an expression body or a semicolon.
	 */
	private static void finishMethod(RecognizerBase<EGenericParserStates> methodHead,
			RecognizerBase<EGenericParserStates> expressionBody) {
		RecognizerBase<EGenericParserStates> afterHeader = methodHead.skipBefore(LBRACE, SEMICOLON, DOUBLE_ARROW);
		afterHeader.sequence(LBRACE).parseUntil(IN_METHOD).sequence(RBRACE).endNode();
		afterHeader.sequence(SEMICOLON).endNode();
		afterHeader.sequence(DOUBLE_ARROW).subRecognizer(expressionBody).sequence(SEMICOLON).endNode();
	}

	/**
	 * Creates the statement rules: labels (which create no entity), local functions, local variables, the
	 * C# statements with a head in parentheses (foreach, using, lock, fixed), checked and unsafe blocks, the C
	 * control statements and simple statements.
	 */
	private void createStatementRules(RecognizerBase<EGenericParserStates> subExpression,
			RecognizerBase<EGenericParserStates> expressionBody) {
		inState(getStatementStates()).sequence(IDENTIFIER, COLON);
		RecognizerBase<EGenericParserStates> localModifier = createRecognizer(start -> start);
		for (Object localModifierMatcher : LOCAL_MODIFIERS) {
			localModifier.sequence(localModifierMatcher);
		}
		RecognizerBase<EGenericParserStates> localStart = typePattern(
				inState(getStatementStates()).repeatedSubRecognizer(localModifier)).markStart();
		finishMethod(localStart.sequence(IDENTIFIER).skipWith(CsShallowParser::skipOptionalTypeArguments)
				.sequence(LPAREN).skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
				.sequenceBefore(EnumSet.of(LBRACE, DOUBLE_ARROW, IDENTIFIER))
				.createNode(METHOD, "local function", firstMatchedTokenText()), expressionBody);
		localStart.sequence(IDENTIFIER).sequenceBefore(EnumSet.of(EQ, SEMICOLON, COMMA))
				.createNode(STATEMENT, "local variable", firstMatchedTokenText())
				.skipAfterWithNesting(SEMICOLON, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
						TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES, subExpression)
				.endNode();

		for (ETokenType keyword : List.of(FOREACH, USING, LOCK, FIXED)) {
			appendBody(withCondition(inState(getStatementStates()).optional("await").sequence(keyword).createNode(STATEMENT,
					keyword.name().toLowerCase(Locale.ROOT)), subExpression), RecognizerBase::endNode);
		}
		inState(getStatementStates()).sequence(EnumSet.of(CHECKED, UNCHECKED, UNSAFE), LBRACE)
				.createNode(STATEMENT, firstMatchedTokenText()).parseUntil(IN_METHOD).sequence(RBRACE).endNode();

		createControlStatementRules(subExpression);
		createSimpleStatementRule(subExpression);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * A C# type is a (qualified) name or built-in type with type arguments, a nullable mark and array ranks.
	 */
	@Override
	protected RecognizerBase<EGenericParserStates> typePattern(RecognizerBase<EGenericParserStates> currentState) {
		return currentState.skipWith(CsShallowParser::skipType);
	}

	/** {@inheritDoc} */
	@Override
	protected EnumSet<ETokenType> getTypeKeywords() {
		return EnumSet.of(CLASS, STRUCT, INTERFACE, ENUM);
	}

	/** {@inheritDoc} Top-level statements may precede the types of a file. */
	@Override
	protected EGenericParserStates[] getStatementStates() {
		return new EGenericParserStates[] { TOP_LEVEL, IN_METHOD };
	}

	/** Returns the index after the type starting at the given index, or -1 if there is none. */
	private static int skipType(List<IToken> tokens, int index) {
		if (index >= tokens.size()) {
			return -1;
		}
		IToken first = tokens.get(index);
		int current = index + 1;
		if (first.getType() == LPAREN) {
			current = skipTupleType(tokens, index);
			if (current < 0) {
				return -1;
			}
		} else if (!(first.getType() == IDENTIFIER && !NO_TYPE_NAMES.contains(first.getText()))
				&& !PRIMITIVE_TYPES.contains(first.getType())) {
			return -1;
		}
		while (true) {
			if ((hasTypeAt(tokens, current, DOT) || hasTypeAt(tokens, current, DOUBLE_COLON))
					&& hasTypeAt(tokens, current + 1, IDENTIFIER)) {
				current += 2;
			} else if (hasTypeAt(tokens, current, LT)) {
				current = skipOptionalTypeArguments(tokens, current);
				if (current < 0) {
					return -1;
				}
			} else if (hasTypeAt(tokens, current, QUESTION)) {
				current += 1;
			} else if (hasTypeAt(tokens, current, LBRACK)) {
				int end = current + 1;
				while (hasTypeAt(tokens, end, COMMA)) {
					end += 1;
				}
				if (!hasTypeAt(tokens, end, RBRACK)) {
					return current;
				}
				current = end + 1;
			} else {
				return current;
			}
		}
	}

	/**
	 * Returns the index after the tuple type (as <code>(int count, string)</code>) starting at the given
	 * parenthesis, or -1 if there is none.
	 */
	private static int skipTupleType(List<IToken> tokens, int index) {
		int depth = 0;
		boolean hasComma = false;
		for (int i = index; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == LPAREN) {
				depth += 1;
			} else if (type == RPAREN) {
				depth -= 1;
				if (depth == 0) {
					return hasComma ? i + 1 : -1;
				}
			} else if (type == COMMA) {
				hasComma = true;
			} else if (type != LT && type != GT && type != RSHIFT && !TYPE_ARGUMENT_TOKENS.contains(type)) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Returns the index after the name of a member starting at the given index (an identifier with type
	 * arguments, possibly qualified by an interface name), or -1 if there is none.
	 */
	private static int skipMemberName(List<IToken> tokens, int index) {
		int current = skipInterfacePrefix(tokens, index);
		if (!hasTypeAt(tokens, current, IDENTIFIER)) {
			return -1;
		}
		return skipOptionalTypeArguments(tokens, current + 1);
	}

	/**
	 * Returns the index after the interface name and dot that qualify an explicitly implemented member (as
	 * <code>IFoo&lt;T&gt;.</code>), the index itself if there are none.
	 */
	private static int skipInterfacePrefix(List<IToken> tokens, int index) {
		int current = index;
		while (hasTypeAt(tokens, current, IDENTIFIER)) {
			int afterName = skipOptionalTypeArguments(tokens, current + 1);
			if (afterName < 0 || !hasTypeAt(tokens, afterName, DOT)) {
				break;
			}
			current = afterName + 1;
		}
		return current;
	}

	/** Skips the optional type arguments at the given index that hold only C# type argument tokens. */
	private static int skipOptionalTypeArguments(List<IToken> tokens, int index) {
		return skipOptionalTypeArguments(tokens, index, TYPE_ARGUMENT_TOKENS);
	}
}
