package eu.galriro.check.framework.shallowparser.languages.cpp;

import static eu.galriro.check.framework.scanner.ETokenType.AND;
import static eu.galriro.check.framework.scanner.ETokenType.ANDAND;
import static eu.galriro.check.framework.scanner.ETokenType.ATTRIBUTE;
import static eu.galriro.check.framework.scanner.ETokenType.AUTO;
import static eu.galriro.check.framework.scanner.ETokenType.BOOL;
import static eu.galriro.check.framework.scanner.ETokenType.CHAR;
import static eu.galriro.check.framework.scanner.ETokenType.CHAR16_T;
import static eu.galriro.check.framework.scanner.ETokenType.CHAR32_T;
import static eu.galriro.check.framework.scanner.ETokenType.CHAR8_T;
import static eu.galriro.check.framework.scanner.ETokenType.CLASS;
import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.COMP;
import static eu.galriro.check.framework.scanner.ETokenType.CONST;
import static eu.galriro.check.framework.scanner.ETokenType.CONSTEVAL;
import static eu.galriro.check.framework.scanner.ETokenType.CONSTEXPR;
import static eu.galriro.check.framework.scanner.ETokenType.CONSTINIT;
import static eu.galriro.check.framework.scanner.ETokenType.DECLTYPE;
import static eu.galriro.check.framework.scanner.ETokenType.DELETE;
import static eu.galriro.check.framework.scanner.ETokenType.DOUBLE;
import static eu.galriro.check.framework.scanner.ETokenType.ENUM;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.EXPLICIT;
import static eu.galriro.check.framework.scanner.ETokenType.EXTERN;
import static eu.galriro.check.framework.scanner.ETokenType.FLOAT;
import static eu.galriro.check.framework.scanner.ETokenType.FRIEND;
import static eu.galriro.check.framework.scanner.ETokenType.GT;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.INLINE;
import static eu.galriro.check.framework.scanner.ETokenType.INT;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.LONG;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.LT;
import static eu.galriro.check.framework.scanner.ETokenType.MULT;
import static eu.galriro.check.framework.scanner.ETokenType.MUTABLE;
import static eu.galriro.check.framework.scanner.ETokenType.NAMESPACE;
import static eu.galriro.check.framework.scanner.ETokenType.NEW;
import static eu.galriro.check.framework.scanner.ETokenType.NORETURN;
import static eu.galriro.check.framework.scanner.ETokenType.OPERATOR;
import static eu.galriro.check.framework.scanner.ETokenType.PRAGMA_DIRECTIVE;
import static eu.galriro.check.framework.scanner.ETokenType.PREPROCESSOR_DIRECTIVE;
import static eu.galriro.check.framework.scanner.ETokenType.PREPROCESSOR_INCLUDE;
import static eu.galriro.check.framework.scanner.ETokenType.PRIVATE;
import static eu.galriro.check.framework.scanner.ETokenType.PROTECTED;
import static eu.galriro.check.framework.scanner.ETokenType.PUBLIC;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.REGISTER;
import static eu.galriro.check.framework.scanner.ETokenType.RESTRICT;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RSHIFT;
import static eu.galriro.check.framework.scanner.ETokenType.SCOPE;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.SHORT;
import static eu.galriro.check.framework.scanner.ETokenType.SIGNED;
import static eu.galriro.check.framework.scanner.ETokenType.STATIC;
import static eu.galriro.check.framework.scanner.ETokenType.STRING_LITERAL;
import static eu.galriro.check.framework.scanner.ETokenType.STRUCT;
import static eu.galriro.check.framework.scanner.ETokenType.TEMPLATE;
import static eu.galriro.check.framework.scanner.ETokenType.THREAD_LOCAL;
import static eu.galriro.check.framework.scanner.ETokenType.TYPEDEF;
import static eu.galriro.check.framework.scanner.ETokenType.TYPENAME;
import static eu.galriro.check.framework.scanner.ETokenType.UNION;
import static eu.galriro.check.framework.scanner.ETokenType.UNSIGNED;
import static eu.galriro.check.framework.scanner.ETokenType.USING;
import static eu.galriro.check.framework.scanner.ETokenType.VIRTUAL;
import static eu.galriro.check.framework.scanner.ETokenType.VOID;
import static eu.galriro.check.framework.scanner.ETokenType.VOLATILE;
import static eu.galriro.check.framework.scanner.ETokenType.WCHAR_T;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.META;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.METHOD;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.TYPE;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.firstMatchedTokenText;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_METHOD;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_MODULE;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_TYPE;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.TOP_LEVEL;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

/**
 * Shallow parser for C and C++ (the C parser takes the C++ keywords as names). It produces TYPE entities
 * for namespaces, classes, structs, unions, enums (with ATTRIBUTE enum literals) and typedefs, with a
 * template header as a META entity before them; METHOD entities for functions, function declarations,
 * function pointer declarations, constructors, destructors and operators; ATTRIBUTE entities for
 * variables, named after their first declarator; META entities for pragma directives, access specifiers
 * and <code>using namespace</code>; and STATEMENT entities for the control statements (the case and
 * default labels of a switch are siblings of the statements they label) and simple statements, named
 * after their first token. Macro invocations that the other rules do not take are skipped token by token.
 */
public class CppShallowParser extends CStyleShallowParserBase {

	/** The token types of the built-in types. */
	public static final EnumSet<ETokenType> TYPES_TOKENS = EnumSet.of(VOID, BOOL, CHAR, CHAR8_T, CHAR16_T, CHAR32_T,
			WCHAR_T, SHORT, INT, LONG, FLOAT, DOUBLE, SIGNED, UNSIGNED);

	/** Matches the tokens that are names in C++. */
	public static final ITokenMatcher VALID_IDENTIFIERS = ITokenMatcher.anyOfType(IDENTIFIER);

	/** The C++ keywords that are plain names in C. */
	private static final EnumSet<ETokenType> CPP_ONLY_KEYWORDS = EnumSet.of(CLASS, NEW, DELETE, NAMESPACE, USING,
			TEMPLATE, TYPENAME, PUBLIC, PROTECTED, PRIVATE, VIRTUAL, FRIEND, OPERATOR, EXPLICIT, MUTABLE,
			ETokenType.THIS, ETokenType.THROW, ETokenType.TRY, ETokenType.CATCH, ETokenType.TYPEID,
			ETokenType.STATIC_CAST, ETokenType.DYNAMIC_CAST, ETokenType.CONST_CAST, ETokenType.REINTERPRET_CAST);

	/** The specifiers and qualifiers that may come before or after a type. */
	private static final EnumSet<ETokenType> SPECIFIERS = EnumSet.of(CONST, VOLATILE, STATIC, EXTERN, INLINE, VIRTUAL,
			EXPLICIT, FRIEND, CONSTEXPR, CONSTEVAL, CONSTINIT, REGISTER, THREAD_LOCAL, MUTABLE, TYPENAME, RESTRICT,
			NORETURN);

	/** The tokens that may follow the first declarator of a variable. */
	private static final EnumSet<ETokenType> AFTER_VARIABLE_DECLARATOR = EnumSet.of(LBRACK, EQ, SEMICOLON, COMMA,
			LBRACE, COLON);

	/** Whether the parsed language is C++ (else C). */
	private final boolean isCpp;

	/** Matches the names of the parsed language. */
	private final ITokenMatcher identifiers;

	/** Constructor for C++. */
	public CppShallowParser() {
		this(true);
	}

	/** Constructor for C++ or, if isCpp is false, C. */
	public CppShallowParser(boolean isCpp) {
		this(isCpp, parser -> {
			// no rules of a language built on C
		});
	}

	/**
	 * Constructor for a language built on C++ or, if isCpp is false, C, whose own rules the given consumer adds
	 * (they are tried before the C rules).
	 */
	protected CppShallowParser(boolean isCpp, Consumer<CppShallowParser> languageRules) {
		this.isCpp = isCpp;
		EnumSet<ETokenType> cIdentifiers = EnumSet.copyOf(CPP_ONLY_KEYWORDS);
		cIdentifiers.add(IDENTIFIER);
		identifiers = isCpp ? VALID_IDENTIFIERS : ITokenMatcher.anyOfType(cIdentifiers.toArray(ETokenType[]::new));
		createPreprocessorRules();
		languageRules.accept(this);
		createTypeRules();
		createMemberRules();
		inState(IN_METHOD).sequence(identifiers, COLON);
		// e.g. [[fallthrough]];
		inState(IN_METHOD).skipWith(this::skipAttributes).sequence(SEMICOLON)
				.createNode(EShallowEntityType.STATEMENT, "empty statement").endNode();
		createControlStatementRules(null);
		createSimpleStatementRule(null);
		// macro invocations and unknown constructs; a top-level "}" closes an extern "C"
		inState(IN_METHOD).sequence((ITokenMatcher) token -> token.getType() != RBRACE);
		inState(TOP_LEVEL).sequence(EnumSet.of(RBRACE, ETokenType.END));
		inState(TOP_LEVEL, IN_MODULE, IN_TYPE).sequence(
				(ITokenMatcher) token -> token.getType() != RBRACE && token.getType() != ETokenType.END);
	}

	/** {@inheritDoc} */
	@Override
	public ITokenMatcher getIdentifierMatcher() {
		return identifiers;
	}

	/** Creates the rules for pragma directives, which are entities, and the other directives, which are skipped. */
	private void createPreprocessorRules() {
		inAnyState().sequence(PRAGMA_DIRECTIVE).createNode(META, "pragma directive", firstMatchedTokenText())
				.endNode();
		inAnyState().sequence(EnumSet.of(PREPROCESSOR_DIRECTIVE, PREPROCESSOR_INCLUDE));
	}

	/**
	 * Creates the rules for namespaces, templates, classes, structs, unions, enums and typedefs, and skips the
	 * start and end of an <code>extern "C"</code> block.
	 */
	private void createTypeRules() {
		inState(TOP_LEVEL, IN_MODULE).sequence(EXTERN, STRING_LITERAL, LBRACE);
		if (isCpp) {
			inState(TOP_LEVEL, IN_MODULE).sequence(NAMESPACE).markStart().skipBefore(LBRACE, SEMICOLON)
					.sequence(LBRACE).createNode(TYPE, "namespace", (INameResolver) this::resolveNamespaceName).parseUntil(IN_MODULE)
					.sequence(RBRACE).endNode();
			inState(TOP_LEVEL, IN_MODULE, IN_TYPE, IN_METHOD).sequence(USING, NAMESPACE).markStart()
					.skipBefore(SEMICOLON).createNode(META, "using namespace", CONCATENATED_MATCHED_TOKENS)
					.sequence(SEMICOLON).endNode();
			inState(TOP_LEVEL, IN_MODULE, IN_TYPE).sequence(TEMPLATE).skipWith(CppShallowParser::skipAngleBrackets)
					.createNode(META, "template").endNode();
			inState(IN_TYPE).sequence(EnumSet.of(PUBLIC, PROTECTED, PRIVATE), COLON)
					.createNode(META, firstMatchedTokenText()).endNode();
		}

		RecognizerBase<EGenericParserStates> typedef = inState(TOP_LEVEL, IN_MODULE, IN_TYPE, IN_METHOD)
				.sequence(TYPEDEF);
		finishTypeDefinition(typedef);
		typedef.skipBeforeWithNesting(SEMICOLON, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
				TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES).createNode(TYPE, "typedef", (INameResolver) this::resolveTypedefName)
				.sequence(SEMICOLON).endNode();
		finishTypeDefinition(inState(TOP_LEVEL, IN_MODULE, IN_TYPE, IN_METHOD).optional(EnumSet.of(STATIC, CONST)));
	}

	/**
	 * Appends to the given rule the definition of a class, struct, union or enum with a body, named after the
	 * keyword and the name (if any), which ends with its declarators and ";".
	 */
	private void finishTypeDefinition(RecognizerBase<EGenericParserStates> start) {
		RecognizerBase<EGenericParserStates> markedStart = start.markStart();
		EnumSet<ETokenType> enumKeywords = EnumSet.copyOf(getTypeKeywords());
		enumKeywords.retainAll(EnumSet.of(ENUM));
		EnumSet<ETokenType> typeKeywords = EnumSet.copyOf(getTypeKeywords());
		typeKeywords.remove(ENUM);
		RecognizerBase<EGenericParserStates> enumLiteral = createRecognizer(literal -> literal.markStart()
				.sequence(identifiers).createNode(EShallowEntityType.ATTRIBUTE, "enum literal", firstMatchedTokenText())
				.skipBeforeWithNesting(EnumSet.of(COMMA, RBRACE), TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
						TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES)
				.optional(COMMA).endNode());
		for (EnumSet<ETokenType> keywords : List.of(enumKeywords, typeKeywords)) {
			boolean isEnum = keywords.contains(ENUM);
			RecognizerBase<EGenericParserStates> keyword = markedStart.sequence(keywords).optional(
					EnumSet.of(CLASS, STRUCT));
			for (RecognizerBase<EGenericParserStates> head : List.of(
					keyword.skipWith(this::skipAttributes).sequence(identifiers).createNode(TYPE, firstMatchedTokenText(),
							INameResolver.previousTokenText()),
					keyword.createNode(TYPE, firstMatchedTokenText(), "<anonymous>"))) {
				RecognizerBase<EGenericParserStates> body = head.skipWith(this::skipBaseClause).sequence(LBRACE);
				List<RecognizerBase<EGenericParserStates>> afterBodies = new ArrayList<>();
				if (isEnum) {
					// an enum body that is no list of literals (e.g. with a pragma) is parsed like a type body
					afterBodies.add(body.repeatedSubRecognizer(enumLiteral).sequence(RBRACE));
				}
				afterBodies.add(body.parseUntil(IN_TYPE).sequence(RBRACE));
				for (RecognizerBase<EGenericParserStates> afterBody : afterBodies) {
					afterBody.skipAfterWithNesting(SEMICOLON, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
							TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES).endNode();
				}
			}
		}
	}

	/**
	 * Creates the rules for functions, function declarations, function pointers, constructors, destructors,
	 * operators and variables.
	 */
	private void createMemberRules() {
		finishFunctionPointer(typePatternIn(TOP_LEVEL, IN_MODULE, IN_TYPE).sequence(LPAREN).skipWith(
				this::skipAttributes).sequence(MULT).markStart().sequence(identifiers));

		RecognizerBase<EGenericParserStates> declarator = typePatternIn(TOP_LEVEL, IN_MODULE, IN_TYPE).markStart()
				.skipWith(this::skipDeclaratorName);
		finishFunction(declarator.sequence(LPAREN), "function");
		declarator.sequenceBefore(AFTER_VARIABLE_DECLARATOR)
				.createNode(EShallowEntityType.ATTRIBUTE, "attribute", CONCATENATED_MATCHED_TOKENS)
				.skipAfterWithNesting(SEMICOLON, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
						TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES)
				.endNode();
		if (!isCpp) {
			return;
		}

		RecognizerBase<EGenericParserStates> constructorStart = inState(IN_TYPE).repeatedSubRecognizer(
				createRecognizer(specifier -> specifier.sequence(SPECIFIERS))).markStart();
		finishFunction(constructorStart.sequence(COMP, IDENTIFIER, LPAREN), "destructor");
		finishFunction(constructorStart.sequence(IDENTIFIER, LPAREN), "constructor");
		RecognizerBase<EGenericParserStates> qualified = inState(TOP_LEVEL, IN_MODULE).markStart()
				.skipWith(CppShallowParser::skipQualifiers);
		finishFunction(qualified.sequence(COMP, IDENTIFIER, LPAREN), "destructor");
		finishFunction(qualified.sequence(IDENTIFIER, LPAREN), "constructor");
	}

	/** Starts a rule in the given states with a type. */
	private RecognizerBase<EGenericParserStates> typePatternIn(EGenericParserStates... states) {
		return typePattern(inState(states));
	}

	/**
	 * Completes a function rule after the opening parenthesis of the parameters: a body gives the given
	 * subtype, a ";" (also after "= 0" or "= delete") its declaration.
	 */
	private static void finishFunction(RecognizerBase<EGenericParserStates> head, String subtype) {
		RecognizerBase<EGenericParserStates> afterHeader = head.skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
				.skipWith(CppShallowParser::skipToFunctionBodyOrEnd);
		afterHeader.sequence(LBRACE).createNode(METHOD, subtype, CONCATENATED_NAME).parseUntil(IN_METHOD)
				.sequence(RBRACE).endNode();
		afterHeader.sequence(SEMICOLON).createNode(METHOD, subtype + " declaration", CONCATENATED_NAME).endNode();
	}

	/** Completes a function pointer rule after its name: the parameters, an initializer and ";". */
	private static void finishFunctionPointer(RecognizerBase<EGenericParserStates> head) {
		head.sequence(RPAREN, LPAREN).skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
				.createNode(METHOD, "function pointer declaration", firstMatchedTokenText())
				.skipAfterWithNesting(SEMICOLON, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
						TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES)
				.endNode();
	}

	/** Resolves the name of a function: the matched tokens up to its parameter list, e.g. "A::~A". */
	private static final INameResolver CONCATENATED_NAME = (tokens, startIndex, endIndex) -> {
		int parameterStart = startIndex;
		while (tokens.get(parameterStart).getType() != LPAREN) {
			parameterStart++;
		}
		if (parameterStart > startIndex && tokens.get(parameterStart - 1).getType() == OPERATOR
				&& tokens.get(parameterStart + 1).getType() == RPAREN) {
			parameterStart += 2;
		}
		return CONCATENATED_MATCHED_TOKENS.resolveName(tokens, startIndex, parameterStart);
	};

	/** Resolves the name of a namespace, or {@code "<anonymous>"}. */
	private String resolveNamespaceName(List<IToken> tokens, int startIndex, int endIndex) {
		if (endIndex - 1 <= startIndex) {
			return "<anonymous>";
		}
		return CONCATENATED_MATCHED_TOKENS.resolveName(tokens, startIndex, endIndex - 1);
	}

	/**
	 * Resolves the name a typedef defines: the name in "(*name)" of a function pointer, else the last name
	 * before array dimensions.
	 */
	private String resolveTypedefName(List<IToken> tokens, int startIndex, int endIndex) {
		for (int i = startIndex; i + 2 < endIndex; i++) {
			if (tokens.get(i).getType() == LPAREN && tokens.get(i + 1).getType() == MULT
					&& identifiers.matches(tokens.get(i + 2))) {
				return tokens.get(i + 2).getText();
			}
		}
		String name = null;
		int depth = 0;
		for (int i = startIndex; i < endIndex; i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == LBRACK || type == LPAREN || type == LBRACE) {
				depth++;
			} else if (type == RBRACK || type == RPAREN || type == RBRACE) {
				depth--;
			} else if (depth == 0 && identifiers.matches(tokens.get(i))) {
				name = tokens.get(i).getText();
			}
		}
		return name;
	}

	/** {@inheritDoc} */
	@Override
	protected RecognizerBase<EGenericParserStates> typePattern(RecognizerBase<EGenericParserStates> currentState) {
		return currentState.skipWith(this::skipType);
	}

	/** {@inheritDoc} */
	@Override
	protected EnumSet<ETokenType> getTypeKeywords() {
		if (isCpp) {
			return EnumSet.of(CLASS, STRUCT, UNION, ENUM);
		}
		return EnumSet.of(STRUCT, UNION, ENUM);
	}

	/**
	 * Returns the index after the type starting at the given index, with its specifiers, template arguments
	 * and pointer or reference declarators, or -1 if there is none.
	 */
	public int skipType(List<IToken> tokens, int index) {
		int current = skipSpecifiers(tokens, index);
		if (hasType(tokens, current, TYPES_TOKENS)) {
			while (hasType(tokens, current, TYPES_TOKENS)) {
				current++;
			}
		} else if (hasType(tokens, current, EnumSet.of(AUTO, ETokenType.ID))) {
			current = skipAngleBrackets(tokens, current + 1);
		} else if (hasType(tokens, current, EnumSet.of(DECLTYPE))) {
			current = TokenStreamUtils.findMatchingClosingToken(tokens, current + 2, LPAREN, RPAREN);
			if (current < 0) {
				return -1;
			}
			current++;
		} else {
			if (hasType(tokens, current, getTypeKeywords())) {
				current = skipAttributes(tokens, current + 1);
			}
			current = skipQualifiedName(tokens, current);
			if (current < 0) {
				return -1;
			}
		}
		current = skipSpecifiers(tokens, current);
		while (hasType(tokens, current, EnumSet.of(MULT, AND, ANDAND, CONST, VOLATILE, RESTRICT))) {
			current++;
		}
		return current;
	}

	/**
	 * Returns the index after the (qualified) name starting at the given index, with its template arguments,
	 * or -1 if there is none.
	 */
	private int skipQualifiedName(List<IToken> tokens, int index) {
		int current = index;
		if (hasType(tokens, current, EnumSet.of(SCOPE))) {
			current++;
		}
		while (true) {
			if (current >= tokens.size() || !identifiers.matches(tokens.get(current))) {
				return -1;
			}
			current = skipAngleBrackets(tokens, current + 1);
			if (current < 0 || !hasType(tokens, current, EnumSet.of(SCOPE)) || !isCpp) {
				return current;
			}
			current++;
		}
	}

	/** Returns the index after the qualifiers (e.g. <code>ns::Box&lt;int&gt;::</code>) at the index, or -1. */
	private static int skipQualifiers(List<IToken> tokens, int index) {
		int current = index;
		while (hasType(tokens, current, EnumSet.of(IDENTIFIER))) {
			int afterArguments = skipAngleBrackets(tokens, current + 1);
			if (!hasType(tokens, afterArguments, EnumSet.of(SCOPE))) {
				break;
			}
			current = afterArguments + 1;
		}
		if (current == index) {
			return -1;
		}
		return current;
	}

	/**
	 * Returns the index after the name of a declarator starting at the given index: a (qualified) name, a
	 * destructor or an operator; or -1 if there is none.
	 */
	private int skipDeclaratorName(List<IToken> tokens, int index) {
		int current = index;
		while (isCpp && current + 1 < tokens.size() && identifiers.matches(tokens.get(current))) {
			int afterArguments = skipAngleBrackets(tokens, current + 1);
			if (afterArguments < 0 || !hasType(tokens, afterArguments, EnumSet.of(SCOPE))) {
				break;
			}
			current = afterArguments + 1;
		}
		if (isCpp && hasType(tokens, current, EnumSet.of(OPERATOR))) {
			int next = current + 1;
			if (hasType(tokens, next, EnumSet.of(LPAREN)) && hasType(tokens, next + 1, EnumSet.of(RPAREN))) {
				return next + 2;
			}
			while (next < tokens.size() && tokens.get(next).getType() != LPAREN) {
				next++;
			}
			return next;
		}
		if (isCpp && hasType(tokens, current, EnumSet.of(COMP))) {
			current++;
		}
		if (current >= tokens.size() || !identifiers.matches(tokens.get(current))) {
			return -1;
		}
		return current + 1;
	}

	/** Returns the index after the specifiers and attributes starting at the given index. */
	private int skipSpecifiers(List<IToken> tokens, int index) {
		int current = skipAttributes(tokens, index);
		while (hasType(tokens, current, SPECIFIERS)) {
			current++;
			if (tokens.get(current - 1).getType() == EXTERN && hasType(tokens, current, EnumSet.of(STRING_LITERAL))) {
				current++;
			}
			current = skipAttributes(tokens, current);
		}
		return current;
	}

	/**
	 * Returns the index after the attributes (<code>[[...]]</code> or <code>__attribute__((...))</code>)
	 * starting at the given index.
	 */
	private int skipAttributes(List<IToken> tokens, int index) {
		int current = index;
		while (true) {
			if (hasType(tokens, current, EnumSet.of(ATTRIBUTE)) && hasType(tokens, current + 1, EnumSet.of(LPAREN))) {
				current = TokenStreamUtils.findMatchingClosingToken(tokens, current + 2, LPAREN, RPAREN);
			} else if (hasType(tokens, current, EnumSet.of(LBRACK)) && hasType(tokens, current + 1, EnumSet.of(LBRACK))) {
				current = TokenStreamUtils.findMatchingClosingToken(tokens, current + 1, LBRACK, RBRACK);
			} else {
				return current;
			}
			if (current < 0) {
				return index;
			}
			current++;
		}
	}

	/**
	 * Returns the index of the "{" after the base clause (or an enum's underlying type) starting at the given
	 * index, or -1 if other tokens come first.
	 */
	private int skipBaseClause(List<IToken> tokens, int index) {
		EnumSet<ETokenType> baseClauseTokens = EnumSet.of(COLON, COMMA, SCOPE, PUBLIC, PROTECTED, PRIVATE, VIRTUAL);
		baseClauseTokens.addAll(TYPES_TOKENS);
		int current = index;
		while (current >= 0 && current < tokens.size()) {
			IToken token = tokens.get(current);
			if (token.getType() == LBRACE) {
				return current;
			}
			if (identifiers.matches(token)) {
				current = skipAngleBrackets(tokens, current + 1);
			} else if (baseClauseTokens.contains(token.getType())) {
				current++;
			} else {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Returns the index after the angle brackets (template arguments or parameters) starting at the given
	 * index, the index itself if none start there, or -1 if they are not closed. A ">>" closes two levels.
	 */
	private static int skipAngleBrackets(List<IToken> tokens, int index) {
		if (!hasType(tokens, index, EnumSet.of(LT))) {
			return index;
		}
		int depth = 0;
		for (int i = index; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == LT) {
				depth++;
			} else if (type == GT) {
				depth--;
			} else if (type == RSHIFT) {
				depth -= 2;
			} else if (type == LPAREN) {
				i = TokenStreamUtils.findMatchingClosingToken(tokens, i + 1, LPAREN, RPAREN);
				if (i < 0) {
					return -1;
				}
			} else if (EnumSet.of(SEMICOLON, LBRACE, RBRACE).contains(type)) {
				return -1;
			}
			if (depth <= 0) {
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the "{" of a function's body or of its final ";" after the parameter list at the
	 * given index (skipping qualifiers, a trailing return type, "= 0" and a constructor's initializer list),
	 * or -1.
	 */
	private static int skipToFunctionBodyOrEnd(List<IToken> tokens, int index) {
		boolean inInitializerList = false;
		for (int i = index; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == SEMICOLON) {
				return i;
			}
			if (type == COLON) {
				inInitializerList = true;
			} else if (type == LPAREN) {
				i = TokenStreamUtils.findMatchingClosingToken(tokens, i + 1, LPAREN, RPAREN);
			} else if (type == LBRACE) {
				if (!inInitializerList || i == 0 || !EnumSet.of(IDENTIFIER, GT).contains(tokens.get(i - 1).getType())) {
					return i;
				}
				i = TokenStreamUtils.findMatchingClosingToken(tokens, i + 1, LBRACE, RBRACE);
			} else if (type == RBRACE) {
				return -1;
			}
			if (i < 0) {
				return -1;
			}
		}
		return -1;
	}

	/** Returns whether the token at the given index exists and has one of the given types. */
	private static boolean hasType(List<IToken> tokens, int index, EnumSet<ETokenType> types) {
		return index >= 0 && index < tokens.size() && types.contains(tokens.get(index).getType());
	}
}
