package eu.galriro.check.framework.util;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;
import eu.galriro.check.framework.util.variable.CLikeVariableUseExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Defines methods to analyze language-specific features in C/C++.
 * 
 * For non-language specific features refer to
 * {@link CLikeLanguageFeatureParserBase}
 * 
 * Access defaults and switch-exit checks for C++ rest on the subtype strings the shallow parser
 * assigns ("class", "struct", "else if", "simple statement"), so those literals must match the
 * parser exactly.
 */
public class CppLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** Class logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The max. number of processed tokens allowed during token replacement when resolving aliases. */
	private static final int MAX_PROCESSED_TOKENS_DURING_REPLACEMENT = 1000;

	/** Additional token types that may denote types. */
	public static final EnumSet<ETokenType> ADDITIONAL_TYPE_TOKENS = EnumSet.of(ETokenType.IDENTIFIER,
			ETokenType.AUTO);

	/** Token types for primitive types in C/C++. */
	public static final EnumSet<ETokenType> PRIMITIVE_TYPE_TOKENS = CppShallowParser.TYPES_TOKENS;

	/** Token types for identifiers in C++. */
	public static final EnumSet<ETokenType> VALID_IDENTIFIERS_CPP = EnumSet.of(ETokenType.IDENTIFIER,
			ETokenType.OPERATOR);

	/** Token types for identifiers in C. */
	public static final EnumSet<ETokenType> VALID_IDENTIFIERS_C = EnumSet.of(ETokenType.ASM, ETokenType.EXPLICIT,
			ETokenType.OPERATOR, ETokenType.THIS, ETokenType.DELETE, ETokenType.TYPEID, ETokenType.DYNAMIC_CAST,
			ETokenType.NEW, ETokenType.TEMPLATE, ETokenType.INLINE, ETokenType.MUTABLE, ETokenType.TYPENAME,
			ETokenType.NAMESPACE, ETokenType.STATIC_CAST, ETokenType.FRIEND, ETokenType.PUBLIC, ETokenType.PROTECTED,
			ETokenType.USING, ETokenType.REINTERPRET_CAST, ETokenType.FALSE, ETokenType.PRIVATE, ETokenType.THROW,
			ETokenType.TRUE, ETokenType.VIRTUAL, ETokenType.BOOL, ETokenType.CATCH, ETokenType.CLASS,
			ETokenType.CONST_CAST, ETokenType.TRY, ETokenType.WCHAR_T, ETokenType.IDENTIFIER);

	/**
	 * Token types like specifiers that may be present in method headers. Return type
	 * methods must handle this
	 */
	private static final Set<ETokenType> FUNCTION_SPECIFIER_TOKENS = EnumSet.of(ETokenType.TYPEDEF, ETokenType.INLINE,
			ETokenType.VIRTUAL, ETokenType.EXPLICIT, ETokenType.FRIEND, ETokenType.CONSTEXPR, ETokenType.CONSTINIT,
			ETokenType.CONSTEVAL, ETokenType.REGISTER, ETokenType.STATIC, ETokenType.THREAD_LOCAL, ETokenType.EXTERN,
			ETokenType.MUTABLE);

	/** Builtin inline assembly functions in C */
	private static final Set<String> INLINE_ASSEMBLY_FUNCTIONS_C = CollectionUtils.asUnmodifiableHashSet("asm",
			"__asm__");

	/** Tokens that may precede a trailing return type of a function */
	private static final TokenPattern TRAILING_RETURN_TYPE_PATTERN = new TokenPattern().beginningOfStream()
			.repeated(new TokenPattern()
					.sequence(ETokenType.LBRACK, ETokenType.LBRACK).skipTo(ETokenType.RBRACK).sequence(ETokenType.RBRACK))
			.repeated(FUNCTION_SPECIFIER_TOKENS)
			.sequence(ETokenType.AUTO).skipTo(ETokenType.LPAREN)
			.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true)
			.skipTo(ETokenType.RPAREN)
			.skipTo(ETokenType.POINTERTO).group(0)
			.alternative(new TokenPattern().skipTo(ETokenType.SEMICOLON),
					new TokenPattern().skipTo(ETokenType.LBRACE));

	/** Tokens that may preceed a pointer declaration */
	private static final TokenPattern POINTER_DECLARATION_PATTERN = new TokenPattern()
			.sequence(PRIMITIVE_TYPE_TOKENS).skipTo(ETokenType.MULT).optional(ETokenType.LPAREN).skipTo(ETokenType.IDENTIFIER);

	/** Regex pattern for the name of a C++ function. */
	public static final Pattern VALID_IDENTIFIER_PATTERN = Pattern.compile("[\\p{Alpha}_][\\w]*");

	/** Keyword for C++ type inference. */
	private static final String NAME_AUTO = "auto";

	/** Tokens indicating non-generic-prefixing of names */
	private static final Set<ETokenType> NON_GENERIC_PREFIX_TOKENS = EnumSet.of(ETokenType.LT, ETokenType.OPERATOR);

	/**
	 * Statement names that unconditionally prevent control flow from reaching
	 * statements below the statement in cases inside a switch statement.
	 */
	private static final Set<String> UNCONDITIONAL_SWITCH_EXIT_STATEMENT_NAMES = CollectionUtils
			.asHashSet("break", "return", "goto", "continue", "throw", "exit");

	/**
	 * Statement names that unconditionally prevent control flow from reaching
	 * statements below the statement in nested switch cases inside a switch
	 * statement.
	 */
	private static final Set<String> UNCONDITIONAL_NESTED_SWITCH_EXIT_STATEMENT_NAMES = CollectionUtils.asHashSet(
			"return", "throw");

	/**
	 * Amount of tokens that are examined for the expansion of type aliases.
	 */
	private static final int ALIAS_EXPANSION_SIZE_LIMIT = 1000;

	/** Functions that terminate program flow */
	public static final HashSet<String> STD_LIB_PROGRAM_TERMINATION_FUNCTIONS = CollectionUtils.asHashSet("abort",
			"terminate", "exit", "quick_exit", "_Exit");

	/** Operator used as address of operator in pointer declarations */
	private static final ETokenType ADDRESS_OF_OPERATOR = ETokenType.AND;

	/**
	 * @see CLikeLanguageFeatureParserBase#CLikeLanguageFeatureParserBase(ELanguage,
	 *      EnumSet, EnumSet, EnumSet, ETokenType, String, CLikeVariableUseExtractor
	 *      setDereferenceTokens)
	 */
	public CppLanguageFeatureParser() {
		// The default instance uses the C++ identifier set.
		this(VALID_IDENTIFIERS_CPP);
	}

	/** Constructor */
	private CppLanguageFeatureParser(EnumSet<ETokenType> validIdentifiers) {
		// `::` is the scope separator. `.`, `->` and `::` all mark member or scope access for
		// variable-use extraction.
		super(ELanguage.CPP, validIdentifiers, PRIMITIVE_TYPE_TOKENS, ADDITIONAL_TYPE_TOKENS, ETokenType.SCOPE,
				"::", new CLikeVariableUseExtractor(EnumSet.of(ETokenType.DOT, ETokenType.POINTERTO, ETokenType.SCOPE),
						validIdentifiers));
	}

	/** Returns a new parser, depending on whether C++ or C is set. */
	public static CppLanguageFeatureParser createParser(boolean isCpp) {
		if (isCpp) {
			return new CppLanguageFeatureParser(VALID_IDENTIFIERS_CPP);
		}
		// C uses a wider identifier set, because C++ keywords such as `class` or `new` are
		// ordinary names in C.
		return new CppLanguageFeatureParser(VALID_IDENTIFIERS_C);
	}

	/**
	 * Method for detection of constructor or function declarations that have been
	 * marked as <code>= delete;</code>
	 */
	public static boolean isCpp11DeletedFunctionOrConstructor(ShallowEntity entity) {
		// The subtype must be one of the listed declarations, and its own start tokens must end
		// exactly with `= delete ;`.
		if (CollectionUtils.asHashSet("constructor declaration", "function declaration",
				"operator declaration").contains(entity.getSubtype())
				&& TokenStreamUtils.endsWith(entity.ownStartTokens(), ETokenType.EQ, ETokenType.DELETE,
						ETokenType.SEMICOLON)) {
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * C and C++ only allow importing namespaces.
	 */
	@Override
	public boolean isImport(ShallowEntity entity) {
		// Only `using namespace` meta entities count as imports. Other META subtypes return false.
		if (entity.getType().equals(EShallowEntityType.META) && entity.getSubtype().equals("using namespace")) {
			return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String getImportName(ShallowEntity entity) {
		// The precondition is the same check as `isImport`, so callers must filter with it first.
		CCSMAssert.isTrue(isImport(entity),
				"entity.getType() must be equal to EShallowEntityType.META and entity.getSubtype() must be equal to SubTypeNames.USING_NAMESPACE");
		return entity.getName();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Check if the method has return type <code>void</code>.
	 */
	@Override
	public boolean hasVoidReturnType(ShallowEntity method) {
		assertMethod(method);
		// This is an exact text comparison on the resolved type, including a trailing `-> void`. A
		// qualified spelling does not match.
		return "void".equals(getReturnType(method));
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Additionally support fetching of C++ trailing return types defined in the
	 * function signature via the <code>auto f() -> int</code> syntax
	 */
	@Override
	public String getReturnType(ShallowEntity method) {
		assertMethod(method);
		String returnType = super.getReturnType(method);
		// A missing return type or a bare `auto` defers to the trailing `-> type` form. That form
		// can still yield null.
		if (returnType == null || returnType.equals(NAME_AUTO)) {
			return getReturnTypeFromTrailingReturnSyntax(method);
		}
		return returnType;
	}

	/**
	 * Tries to return the return type of a function with <code>-> return_type</code> syntax in the signature.
	 */
	private String getReturnTypeFromTrailingReturnSyntax(ShallowEntity method) {
		List<IToken> methodTokens = method.ownStartTokens();
		// Leading `[[...]]` attributes and specifiers are allowed before `auto`. Group 0 is the
		// arrow after the parameter list, and the match must then reach a `;` or `{`.
		TokenPatternMatch tokenPatternMatch = TRAILING_RETURN_TYPE_PATTERN.findFirstMatch(methodTokens);
		if (tokenPatternMatch == null)
			return null;
		List<IToken> pointerToTokens = tokenPatternMatch.groupTokens(0);
		if (pointerToTokens.isEmpty())
			return null;
		int lastTokenIndex = methodTokens.size() - 1;
		IToken lastToken = methodTokens.get(lastTokenIndex);
		// For a definition the stream ends in `{ }`, so one extra token is excluded from the
		// return type.
		if (lastToken.getType() == ETokenType.RBRACE) {
			// in case of method with return type and body (also a lambda expr), ignore the method body
			lastTokenIndex -= 1;
		}
		int pointerToTokenIndex = methodTokens.indexOf(pointerToTokens.get(0));
		// The end index is exclusive, so the closing `;` or `{` is dropped, plus one more token
		// when the stream ends in `}`. Example: `auto f() -> int;` has the arrow at 4 and
		// lastTokenIndex 6, giving subList(5, 6) = [int].
		List<IToken> possibleReturnTypeTokens = methodTokens.subList(pointerToTokenIndex + 1, lastTokenIndex);
		ETokenType typeOfTokenAfterLambdaArrow = possibleReturnTypeTokens.get(0).getType();
		if (typeOfTokenAfterLambdaArrow == ETokenType.DECLTYPE) {
			return extractDecltypeFunctionReturnType(method, possibleReturnTypeTokens);
		} else if (typeOfTokenAfterLambdaArrow == ETokenType.VOID) {
			// For a void trailing type, only the keyword is returned and any tokens after it are
			// ignored.
			return possibleReturnTypeTokens.get(0).getText();
		} else {
			String returnType = TokenStreamTextUtils.concatTokenTexts(possibleReturnTypeTokens);
			// `auto f() -> auto` names no concrete type, so null is returned as if no trailing
			// type existed.
			if (NAME_AUTO.equals(returnType)) {
				return null;
			}
			return TokenStreamTextUtils.concatTokenTexts(possibleReturnTypeTokens);
		}
	}
	
	/**
	 * Extract method call from <code>decltype</code>-expression and return the type of the returned value
	 * of the method. This type is retrieved from the method's return type declaration if present.
	 * If there is no return type declaration of the method, the presence of a return statement within 
	 * the method is used to distinguish methods of return type <code>void</code> from implicit 
	 * return types of lambda expressions. 
	 */
	private String extractDecltypeFunctionReturnType(ShallowEntity entity, List<IToken> tokens) {
		int openingParenthesisIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
		int closingParenthesisIndex = TokenStreamUtils.findMatchingClosingToken(tokens, openingParenthesisIndex + 1,
				ETokenType.LPAREN, ETokenType.RPAREN);
		// Either parenthesis lookup may fail, and in that case no type is derived.
		if (openingParenthesisIndex == -1 || closingParenthesisIndex == -1)
			return null;
		// The slice keeps the opening parenthesis but not its match, so the call search starts at
		// index 1. Example: `decltype(g(x))` yields `( g ( x )`.
		List<IToken> methodCallTokens = tokens.subList(openingParenthesisIndex, closingParenthesisIndex);
		if (!isMethodCall(methodCallTokens, 1))
			return null;
		// The first identifier in the slice is the called function's name. Qualifiers before it
		// are not checked.
		int methodNameIndex = TokenStreamUtils.firstTokenOfType(methodCallTokens, ETokenType.IDENTIFIER);
		String methodName = methodCallTokens.get(methodNameIndex).getText();
		ShallowEntity parentEntity = entity.getParent();
		List<ShallowEntity> allSiblingMethods = parentEntity.getChildrenOfType(EShallowEntityType.METHOD);
		// Attributes whose only child is a lambda expression are matched by the attribute's own
		// name. This is what lets `decltype(l())` resolve a lambda stored in a variable.
		allSiblingMethods.addAll(getAttributeLambdaExpressionEntities(entity));
		Optional<ShallowEntity> matchingMethodEntity = allSiblingMethods.stream()
				.filter(e -> methodName.equals(e.getName())).findFirst();
		// Only methods and lambda attributes in the same parent are searched.
		if (!matchingMethodEntity.isPresent()) {
			// method is external without available scope
			return null;
		}
		String matchingMethodReturnType = super.getReturnType(matchingMethodEntity.get());
		// A deduced `auto` with no direct return statement in the matched entity is reported as
		// void.
		if (NAME_AUTO.equals(matchingMethodReturnType) && !hasReturnStatement(matchingMethodEntity.get()))
			// also no type inference: method does not return a value
			return "void";
		// has return statement: return statements from decltype in nested method must be split into tokens from their
		// origin source file documents and reconstructed with body from scope to get return type -> only limited support
		// here.
		return matchingMethodReturnType;
	}
	
	/** Fetches all lambda expression entities */
	private static List<ShallowEntity> getAttributeLambdaExpressionEntities(ShallowEntity entity) {
		List<ShallowEntity> result = new ArrayList<>();
		List<ShallowEntity> attributes = entity.getParent().getChildrenOfType(EShallowEntityType.ATTRIBUTE);
		for (ShallowEntity attribute : attributes) {
			// Attributes without children cannot hold a lambda and are skipped.
			if (!attribute.hasChildren()) {
				continue;
			}
			List<ShallowEntity> children = attribute.getChildren();
			ShallowEntity firstChild = children.get(0);
			// The attribute itself, not its lambda child, is collected. `hasReturnStatement`
			// unwraps it again later.
			if (children.size() <= 1 && firstChild.getType() == EShallowEntityType.METHOD
					&& "lambda expression".equals(firstChild.getSubtype())) {
				result.add(attribute);
			}
		}
		return result;
	}
	
	/** Heuristic to check if a certain entity has a direct return statement */
	private static boolean hasReturnStatement(ShallowEntity entity) {
		// An entity without children has no statements and so no return.
		if (!entity.hasChildren())
			return false;
		ShallowEntity entityBeingAnalyzed = entity;
		ShallowEntity firstChild = entityBeingAnalyzed.getChildren().get(0);
		// An attribute that holds a lambda is replaced by the lambda, because the return
		// statements are children of the lambda.
		if (entityBeingAnalyzed.getType() == EShallowEntityType.ATTRIBUTE
				&& "lambda expression".equalsIgnoreCase(firstChild.getSubtype())) {
			// use lambda expression instead of lambda definition
			entityBeingAnalyzed = firstChild;
		}
		// Only direct statement children are inspected. A return nested inside an `if` or loop
		// block is not seen.
		return entityBeingAnalyzed.getChildrenOfType(EShallowEntityType.STATEMENT).stream()
				.anyMatch(e -> "simple statement".equals(e.getSubtype())
						&& ETokenType.RETURN.toString().equalsIgnoreCase(e.getName()));
	}

	/** Checks if the given {@link IToken}s indicate a own method call at startIndex. */
	private static boolean isMethodCall(List<IToken> tokens, int startIndex) {
		int methodCallIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, startIndex, ETokenType.IDENTIFIER,
				ETokenType.LPAREN);
		if (methodCallIndex == -1)
			return false;
		// The search for the matching `)` starts one past the call's `(`, so a token must follow
		// it. In `( g ( ) )`-style slices the inner `)` is that token.
		int nextTokenIndexAfterParenthesis = methodCallIndex + 2;
		if (nextTokenIndexAfterParenthesis >= tokens.size()) {
			return false;
		}

		int closingParenthesisIndex = TokenStreamUtils.findMatchingClosingToken(tokens, nextTokenIndexAfterParenthesis,
				ETokenType.LPAREN, ETokenType.RPAREN);
		if (closingParenthesisIndex == -1)
			return false;
		return true;
	}

	/**
	 * Checks if the given {@link ShallowEntity} is a method.
	 * 
	 * @throws AssertionError
	 *             if entity is not a method.
	 */
	private static void assertMethod(ShallowEntity entity) {
		CCSMAssert.isTrue(entity.getType() == EShallowEntityType.METHOD, "Entity is no method");
	}

	/**
	 * Checks if method is declared as virtual method
	 */
	public static boolean isVirtual(ShallowEntity entity) {
		return TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.VIRTUAL);
	}
	
	/**
	 * Checks if function is declared as noreturn
	 */
	public static boolean isNoreturn(ShallowEntity entity) {
		return TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.NORETURN);
	}

	/**
	 * Checks if entity has const modifier not part of a pointer declaration.
	 */
	public static boolean isConstant(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		// `const` or `constexpr` anywhere in the header is ignored once the entity is a pointer
		// declaration. `const int *p` therefore is not constant.
		if (TokenStreamUtils.containsAny(tokens, ETokenType.CONST, ETokenType.CONSTEXPR)
				&& !isPointerDeclaration(entity))
			return true;
		return false;
	}

	/**
	 * Checks if the given entity is a pointer declaration
	 */
	public static boolean isPointerDeclaration(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		// Only tokens before the first `=` are examined, so a `*` inside an initializer such as `x
		// = a * b` is not taken as a pointer declarator.
		int assignmentOperatorIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.EQ);
		if (assignmentOperatorIndex != -1) {
			tokens = tokens.subList(0, assignmentOperatorIndex);
		}
		// The declaration must start from a primitive type token and reach an identifier after a
		// `*`. An optional `(` is allowed, for function pointer forms.
		if (POINTER_DECLARATION_PATTERN.findFirstMatch(tokens)!= null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if there is an address of operator usage present in given tokens
	 */
	public static boolean containsAddressOfUsage(List<IToken> tokens) {
		List<Integer> addressOperatorIndexes = TokenStreamUtils.findAll(tokens,
				EnumSet.of(ADDRESS_OF_OPERATOR));
		// `&` counts as address-of only when an identifier follows that is not itself followed by
		// `=`. The `&` must also start the stream or not come right after an identifier or `}`.
		// Example: `p = &x;` counts, `a & b;` does not.
		return addressOperatorIndexes.stream()
				.filter(index -> index + 1 < tokens.size())
				// check that next token is an identifier representing a variable address
				.filter(index -> tokens.get(index + 1).getType().isIdentifier())
				// equals operator would also count
				.filter(index -> index + 2 >= tokens.size() || tokens.get(index + 2).getType() != ETokenType.EQ).anyMatch(index -> {
					if (index == 0) {
						return true;
					}
					// & operator could also be bitwise and operator: check that it is not preceded 
					// by an identifier variable or access on it that indicates AND of values.
					ETokenType predecessorType = tokens.get(index - 1).getType();
					if (predecessorType == ETokenType.RBRACE || predecessorType == ETokenType.RBRACK
							|| predecessorType == ETokenType.IDENTIFIER) {
						return false;
					}
					return true;
				});
	}

	/** Return all plain pointer dereferences from given token stream in reference form (<code>*ptr</code>). */
	public static Set<String> getPlainPointerDereferences(List<IToken> tokens) {
        Set<String> dereferencedVariables = new HashSet<>();
		// Offsets are discarded. Each variable name is reported once, however often it is
		// dereferenced.
		computePlainPointerDereference(tokens, (variableName, offset) -> dereferencedVariables.add(variableName));
		return dereferencedVariables;
	}
	
	/** Compute plain pointer dereferences. */
	public static void computePlainPointerDereference(List<IToken> tokens, BiConsumer<String, Integer> dereferenceVariableConsumer) {
		// no pointer dereferences prior to pointer assignments
		int firstEqTokenIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.EQ);
		// no pointer dereferences within method calls
		int firstLparenTokenIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
		
		// A star-identifier pair counts only at index 0 or after the first `=` or `(`, so
		// declarations such as `int *p;` are skipped. Example: `*p = *q + a * b;` reports p (index
		// 0) and q (after `=`), but not b, whose star follows the identifier a.
		for (int starIndex : TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(),
				ETokenType.MULT, ETokenType.IDENTIFIER)) {
			if (starIndex != 0 && (firstEqTokenIndex == -1 || starIndex <= firstEqTokenIndex)
					&& (firstLparenTokenIndex == -1 || starIndex <= firstLparenTokenIndex)
					|| (starIndex > 0 && isLikelyMultiplicationPrefix(tokens.get(starIndex - 1))) 
					|| (starIndex > 0 && tokens.get(starIndex - 1).getType() == ETokenType.NOT)
					|| (starIndex > 0 && TokenStreamUtils.hasTokenTypeSequence(tokens, starIndex, ETokenType.MULT, ETokenType.IDENTIFIER, ETokenType.DOT, ETokenType.IDENTIFIER))) {
				// do not count multiplications with any other predecessor token as pointer dereferences
				// (this returns false-positive values if multiplcations are used in comparisons together with a prior dereference)
				// do ignore negation operator as pointer has to be dereferenced there
				// do not consider struct member pointer dereferences (handled in group field analysis)
				continue;
			}
			IToken dereferencedVariableToken = tokens.get(starIndex + 1);
            String variableName = dereferencedVariableToken.getText();
            int offset = dereferencedVariableToken.getOffset();
            dereferenceVariableConsumer.accept(variableName, offset);
		}
	}
    
	/**
	 * Tokens of which the type signalizes that a following dereference is likely to be a multiplication 
	 * (and therefore not a pointer dereference).
	 */
    private static boolean isLikelyMultiplicationPrefix(IToken token) {
		ETokenType type = token.getType();
		// A `)`, `]`, identifier or literal before `*` makes it a binary multiplication rather
		// than a dereference.
		if (type == ETokenType.RBRACK
				|| type == ETokenType.RPAREN
				|| EnumSet.of(ETokenType.ETokenClass.IDENTIFIER, ETokenType.ETokenClass.LITERAL).contains(type.getTokenClass())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if there is a pointer operator usage present in given tokens
	 */
	public static boolean containsPointerOperator(List<IToken> tokens) {
		// This is true if at least one dereference passes the same filters used by
		// `getPlainPointerDereferences`.
		return !getPlainPointerDereferences(tokens).isEmpty();
	}


	/**
	 * Extracts the visibility from a given entity and its child. If no visibility is declared => 'private' for classes,
	 * 'public' for structs. Otherwise use the declared visibility. E.g. classes have no 'public' class declared =>
	 * 'private' is the default visibility. Structs have no 'private' class declared => 'public' is the default
	 * visibility.
	 * 
	 * @param parentEntity
	 *            The parent entity
	 * @param childEntity
	 *            The child entity whose visibility should be found
	 * @param structOrClass
	 *            flag to represent whether the current entity is struct (true) or class (false). In C++ only struct
	 *            and class visibility is expected.
	 */
	public static String getVisibility(ShallowEntity parentEntity, ShallowEntity childEntity, boolean structOrClass) {
		// Children are scanned in source order and each META child (an access specifier) overrides
		// the default. For example, in `class { int a; public: void f(); }` the method f comes out
		// "public". If childEntity is not among the children, the last specifier seen is returned.
		String currentVisibility = "private";
		if (structOrClass) {
			currentVisibility = "public";
		}
		for (ShallowEntity t : parentEntity.getChildren()) {
			if (t.getType() == EShallowEntityType.META) {
				currentVisibility = t.getSubtype();
			} else if (t == childEntity) {
				break;
			}
		}
		return currentVisibility;
	}

	/**
	 * Returns whether the given method entity is C++ method, i.e. a method with a scope ({@code ::}) in its signature
	 * or a method declared inside a class or struct.
	 */
	public static boolean isCppMethod(ShallowEntity method) {
		assertMethod(method);

		if (TokenStreamUtils.contains(method.ownStartTokens(), ETokenType.SCOPE)) {
			// Method with scope e.g. CppClass::CppClass
			return true;
		}

		// declared inside class or struct (C++ rules)
		return isInClassOrStruct(method);
	}

	/** Returns whether a file is C++. This is only done for .cpp/.hpp files or files containing C++ tokens. */
	public static boolean isCpp(String uniformPath, List<IToken> tokens) {
		// The suffix test is case-sensitive and a null path is allowed. Other files, including
		// ".h" headers, fall back to scanning their tokens.
		if (uniformPath != null && (uniformPath.endsWith(".cpp") || uniformPath.endsWith(".hpp"))) {
			return true;
		}

		return containsCppTokens(tokens);
	}

	/**
	 * Returns whether a token list contains C++ tokens, i.e. scopes, classes or C++ namespace uses.
	 */
	public static boolean containsCppTokens(List<IToken> tokens) {

		// we remove inline asm, as this may contain scope juggling which is not
		// part of the C++ standard
		List<IToken> tokensWithoutAsm = removeInlineAsm(0, new ArrayList<IToken>(tokens));

		// SCOPE and CLASS are looked for only outside inline asm bodies, while the namespace check
		// gets the full token list.
		return TokenStreamUtils.containsAny(tokensWithoutAsm, ETokenType.SCOPE, ETokenType.CLASS)
				|| containsCppNamespaceUses(tokens);
	}

	/**
	 * Returns whether a token list contains a namespace definition in a manner that is valid in C++. This is not true
	 * for C.
	 */
	private static boolean containsCppNamespaceUses(List<IToken> tokens) {
		int namespaceIdx = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.NAMESPACE);
		if (namespaceIdx == -1) {
			return false;
		}

		int firstCurly = TokenStreamUtils.firstTokenOfType(tokens, namespaceIdx, ETokenType.LBRACE);
		int firstSemicolon = TokenStreamUtils.firstTokenOfType(tokens, namespaceIdx, ETokenType.SEMICOLON);

		if (firstCurly == -1 && firstSemicolon == -1) {
			return false;
		}

		// The statement ends before any brace, as in `using namespace a::b;`. It counts only if at
		// least one token lies between the keyword and the ';' and all of them are identifiers or
		// '::'.
		if (firstSemicolon != -1 && (firstCurly == -1 || firstSemicolon < firstCurly)) {
			// using namespace foo::bar:A; not valid in C
			if (namespaceIdx + 1 != firstSemicolon && !TokenStreamUtils.containsAny(
					tokens.subList(namespaceIdx + 1, firstSemicolon),
					EnumSet.complementOf(EnumSet.of(ETokenType.IDENTIFIER, ETokenType.SCOPE)))) {
				return true;
			}
		} else {
			if (firstSemicolon != -1 && firstCurly >= firstSemicolon) {
				return false;
			}

			// Here firstCurly is never -1, since both-missing returned above. An empty name, as in
			// the anonymous `namespace {`, leaves an empty sublist and so counts as C++.
			if (!TokenStreamUtils.containsAny(tokens.subList(namespaceIdx + 1, firstCurly),
					EnumSet.complementOf(EnumSet.of(ETokenType.IDENTIFIER, ETokenType.SCOPE)))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Remove inline assembly, as this may contain scope juggling which is not part of the C++ spec. This is
	 * recursive!
	 */
	private static List<IToken> removeInlineAsm(int startIdx, ArrayList<IToken> tokens) {

		// Only the parenthesised operand is removed; the asm keyword and both parentheses stay.
		// The search restarts at the kept '(', which lies after the handled keyword, so each asm
		// is processed once. An unmatched or missing parenthesis stops the recursion and leaves
		// the rest untouched.
		int asmIdx = TokenStreamTextUtils.findFirst(tokens, startIdx, INLINE_ASSEMBLY_FUNCTIONS_C);
		if (asmIdx == -1) {
			return tokens;
		}

		int opening = TokenStreamUtils.firstTokenOfType(tokens, asmIdx, ETokenType.LPAREN);
		if (opening == -1) {
			return tokens;
		}

		int closing = TokenStreamUtils.findMatchingClosingToken(tokens, opening + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (closing == -1) {
			// something went wrong
			return tokens;
		}

		// remove tokens between parentheses
		tokens.subList(opening + 1, closing).clear();

		return removeInlineAsm(opening, tokens);
	}

	/**
	 * Returns true if the method is declared inside a class or struct.
	 */
	private static boolean isInClassOrStruct(ShallowEntity method) {
		ShallowEntity parent = method.getParent();
		if (parent == null) {
			return false;
		}

		// Only the direct parent is checked, so a method inside a namespace nested in a class does
		// not count.
		if (parent.getSubtype().equals("class") || parent.getSubtype().equals("struct")) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true if the entity is a top level class. Class definition must not be inside any methods or namespaces.
	 */
	public static boolean isTopLevelClass(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		boolean isRightParent = parent == null || parent.getType().equals(EShallowEntityType.MODULE);
		// Structs are excluded because only the subtype "class" matches.
		boolean isRightSubtype = entity.getType() == EShallowEntityType.TYPE && "class".equals(entity.getSubtype());
		if (isRightParent && isRightSubtype) {
			return true;
		}
		return false;
	}

	@Override
	protected int reverseSkipToDeclaredVariableOrMethodName(List<IToken> callTokens) {
		int endIdx = reverseSkipPastVariableAssignment(callTokens);

		// This might be a functor therefore assignments with an operator need to be skipped.
		int indexOfOperator = TokenStreamUtils.firstTokenOfType(callTokens, 0, endIdx, ETokenType.OPERATOR);
		if (indexOfOperator != -1) {
			// Skip operator too.
			endIdx = indexOfOperator + 1;
		}

		endIdx = skipTrailingParenthesisLikeConstruct(callTokens, endIdx, ETokenType.LBRACK, ETokenType.RBRACK);
		if (endIdx == -1) {
			return endIdx;
		}
		endIdx = skipTrailingParenthesisLikeConstruct(callTokens, endIdx, ETokenType.LT, ETokenType.GT);
		if (endIdx == -1) {
			return endIdx;
		}

		// validIdentifiers limits which token types may serve as the name. A negative result means
		// no such token and is passed on as failure.
		endIdx = TokenStreamUtils.lastTokenOfType(callTokens.subList(0, endIdx), validIdentifiers);
		if (endIdx < 0) {
			return endIdx;
		}
		return reverseSkipScope(callTokens, endIdx);
	}

	/**
	 * Skips a scope in reverse.
	 *
	 * @param callTokens
	 *            list of tokens of the method call.
	 * @param endIdx
	 *            the index of any relevant end token.
	 * @return the index of the new starting token of the scope. Returns -1 if not successful.
	 */
	private int reverseSkipScope(List<IToken> callTokens, int endIdx) {
		// while: skip identifier,scope tokens
		while (endIdx > 1 && callTokens.get(endIdx - 1).getType() == ETokenType.SCOPE) {
			// A template argument list before '::', as in `Outer<int>::name`, is skipped as a
			// whole. An unbalanced list yields -1, which the identifier check below then rejects.
			if (callTokens.get(endIdx - 2).getType() == ETokenType.GT) {
				endIdx = skipGenericReverse(callTokens, endIdx - 2);
			} else {
				--endIdx;
			}
			// Every '::' must be preceded by a valid identifier, otherwise the whole scope is
			// rejected with -1.
			if (!(endIdx > 0 && validIdentifiers.contains(callTokens.get(endIdx - 1).getType()))) {
				return -1;
			}
			--endIdx;
		}
		return endIdx;
	}

	@Override
	protected int reverseSkipPastVariableAssignment(List<IToken> callTokens) {
		int endIdx = callTokens.size();

		// The trailing ';' and then a trailing brace initializer `{...}` are stripped before the
		// base class removes the assignment part.
		if (TokenStreamUtils.endsWith(callTokens, ETokenType.SEMICOLON)) {
			--endIdx;
		}

		endIdx = skipTrailingParenthesisLikeConstruct(callTokens, endIdx, ETokenType.LBRACE, ETokenType.RBRACE);
		if (endIdx != -1) {
			// Call super only if skipping the trailing construct succeeded.
			endIdx = super.reverseSkipPastVariableAssignment(callTokens.subList(0, endIdx));
		}
		return endIdx;
	}

	@Override
	public int skipGeneric(List<IToken> tokens, int i) {
		// Counts "<" and ">" while ignoring those nested inside parentheses.

		// counter for the nesting of "("
		int nestLevel = 0;

		// the counter for nested generics, that can be increased for left angle bracket and
		// decreased for right angle bracket
		int genericLevel = 1;

		// i must point at the opening '<'. The result is the index of its matching '>', or -1 if
		// the list is never closed. Angle brackets inside parentheses are ignored, so in `A<(x >
		// y)>` the first '>' does not close the list.
		for (int skip = i + 1; skip < tokens.size(); ++skip) {
			switch (tokens.get(skip).getType()) {
			case LPAREN:
				nestLevel += 1;
				break;

			case RPAREN:
				nestLevel -= 1;
				break;

			case LT:
				if (nestLevel <= 0) {
					genericLevel += 1;
				}
				break;

			case GT:
				if (nestLevel <= 0) {
					genericLevel -= 1;
					if (genericLevel == 0) {
						return skip;
					}
				}
				break;

			default:
				break;
			}
		}

		return -1;
	}

	@Override
	public int skipGenericReverse(List<IToken> tokens, int i) {

		// nesting level of the token "("
		int nestingLevel = 0;

		// Generic level
		int genericLevel = 1;

		// This mirrors skipGeneric: i points at a '>', and the loop walks backwards to its
		// matching '<'. Parentheses are counted in reverse, so ')' opens a nesting level and '('
		// closes it.
		for (int skip = i - 1; skip >= 0; --skip) {
			switch (tokens.get(skip).getType()) {
			case LPAREN:
				nestingLevel -= 1;
				break;

			case RPAREN:
				nestingLevel += 1;
				break;

			case GT:
				if (nestingLevel <= 0) {
					genericLevel += 1;
				}
				break;

			case LT:
				if (nestingLevel <= 0) {
					genericLevel -= 1;
					if (genericLevel == 0) {
						return skip;
					}
				}
				break;

			default:
				break;
			}
		}

		return -1;
	}

	@Override
	protected int getMethodOpeningParenthesisIndex(List<IToken> methodStartTokens) {
		for (int i = 0; i < methodStartTokens.size(); ++i) {
			switch (methodStartTokens.get(i).getType()) {
			case LT:
				// A '<' after `operator` or after another '<' (as in `operator<<`) is an operator
				// symbol, not a template list, so it must not be skipped as a generic.
				if (i != 0 && NON_GENERIC_PREFIX_TOKENS.contains(methodStartTokens.get(i - 1).getType())) {
					break;
				}
				// i jumps to the closing '>', and the loop increment moves past it. An unclosed
				// list makes the whole lookup fail.
				i = skipGeneric(methodStartTokens, i);
				if (i < 0) {
					return -1;
				}
				break;

			case LPAREN:
				return i;

			default:
				break;
			}
		}
		return -1;
	}

	/** Returns whether an entity is a method declaration, i.e. a forward declaration of a method (without a body). */
	public static boolean isMethodDeclaration(ShallowEntity entity) {
		// The null check is needed because the subtype is compared by string below.
		if (entity.getType() != EShallowEntityType.METHOD || entity.getSubtype() == null) {
			return false;
		}

		String subtype = entity.getSubtype();
		return "method declaration".equals(subtype) || "operator declaration".equals(subtype)
				|| "function declaration".equals(subtype) || "function pointer declaration".equals(subtype)
				|| "destructor declaration".equals(subtype) || "constructor declaration".equals(subtype);
	}

	/**
	 * Determines whether the specified simple statement entity is an unconditional exit statement of a case or default
	 * section listing.
	 * <p>
	 * If {@code additionalExitNames} are given, statements whose names are in this set are considered to be
	 * unconditional exit statements in addition to those defined by {@link #UNCONDITIONAL_SWITCH_EXIT_STATEMENT_NAMES}
	 * or {@link #UNCONDITIONAL_NESTED_SWITCH_EXIT_STATEMENT_NAMES}.
	 * <p>
	 * If {@code isNestedSwitch} is set to true, only exits defined by
	 * {@link #UNCONDITIONAL_NESTED_SWITCH_EXIT_STATEMENT_NAMES} are considered to be real exit statements.
	 * 
	 * @param entity
	 *            the shallow entity to process.
	 * @param additionalExitNames
	 *            a set of names of exit statements that should be recognized in addition to the system defined ones.
	 * @param isNestedSwitch
	 *            whether the exit statement is part of a nested switch statement.
	 * @return true if {@code entity} is an unconditional exit statement of a case or default section listing.
	 */
	public static boolean isCaseOrDefaultExitStatement(ShallowEntity entity, Set<String> additionalExitNames,
			boolean isNestedSwitch) {
		// The subtype must be non-null for statements, and additionalExitNames must be non-null.
		if (!(entity.getType() == EShallowEntityType.STATEMENT && entity.getSubtype().equals("simple statement"))) {
			return false;
		} else if (getUnconditionalSwitchExitStatementNames(isNestedSwitch).contains(entity.getName())
				|| additionalExitNames.contains(entity.getName())) {
			return true;
		} else if (TokenStreamUtils.hasTokenTypeSequence(entity.ownStartTokens(), 0, ETokenType.IDENTIFIER,
				ETokenType.SCOPE, ETokenType.IDENTIFIER) && "std".equals(entity.ownStartTokens().get(0).getText())
				&& STD_LIB_PROGRAM_TERMINATION_FUNCTIONS.contains(entity.ownStartTokens().get(2).getText())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a set of names of statements that unconditionally terminate the execution of a case or default section.
	 * <p>
	 * If {@code isNestedSwitch} is true, only the names in {@link #UNCONDITIONAL_NESTED_SWITCH_EXIT_STATEMENT_NAMES}
	 * are included, otherwise the names in {@link #UNCONDITIONAL_SWITCH_EXIT_STATEMENT_NAMES} are included.
	 * 
	 * @param isNestedSwitch
	 *            whether the exit statement is part of a nested switch statement.
	 * @return a set of names of statements that unconditionally terminate the execution of a case or default section.
	 */
	private static Set<String> getUnconditionalSwitchExitStatementNames(boolean isNestedSwitch) {
		// In a nested switch, break, continue and goto may act on the inner switch only, so just
		// return and throw are accepted there.
		if (isNestedSwitch) {
			return UNCONDITIONAL_NESTED_SWITCH_EXIT_STATEMENT_NAMES;
		}
		return UNCONDITIONAL_SWITCH_EXIT_STATEMENT_NAMES;
	}

	/**
	 * Determines whether the given last statement of a case or default section listing is an unconditional switch
	 * exit.
	 * <p>
	 * If {@code additionalExitNames} are given, statements whose names are in this set are considered unconditional
	 * switch exit statements in addition to those defined by {@link #UNCONDITIONAL_SWITCH_EXIT_STATEMENT_NAMES} or
	 * {@link #UNCONDITIONAL_NESTED_SWITCH_EXIT_STATEMENT_NAMES}, depending on the value of {@code isNestedSwitch}.
	 * <p>
	 * If {@code isNestedSwitch} is set to true, only the statements in
	 * {@link #UNCONDITIONAL_NESTED_SWITCH_EXIT_STATEMENT_NAMES} are considered.
	 * <p>
	 * The {@code lastEntity} must be the last statement of a switch/case/default control-structure.
	 * <p>
	 * If {@code lastEntity} is an {@code else} statement, the preceding {@code else if} and {@code if}
	 * control-structures are also checked. If all control-structures are an unconditional switch exit, this function
	 * return true.
	 * 
	 * @param lastEntity
	 *            the last statement of a switch/case/default control-structure.
	 * @param additionalExitNames
	 *            a set of names of exit statements that should be recognized in addition to the system defined ones.
	 * @param isNestedSwitch
	 *            whether the statements are part of a nested switch statement.
	 * @return true if {@code lastEntity} is an unconditional switch exit.
	 */
	public static boolean isUnconditionalSwitchExit(ShallowEntity lastEntity, Set<String> additionalExitNames,
			boolean isNestedSwitch) {
		// An if/else chain exits unconditionally only if every branch does. This check and the
		// list overload call each other, so an else nested as a branch's last statement is handled
		// too.
		if (lastEntity.getSubtype().equals("else")) {
			return isUnconditionalSwitchExitGivenElseAsLastEntity(lastEntity, additionalExitNames, isNestedSwitch);
		}
		return isCaseOrDefaultExitStatement(lastEntity, additionalExitNames, isNestedSwitch);
	}

	/**
	 * Determines if the given else statement is an unconditional switch exit.
	 * <p>
	 * To determine if an else statement is unconditional, the directly preceding sibling entities that are "else
	 * if"-statements and the sibling before them are also checked.
	 * 
	 * @param otherEntity
	 *            The else statement to check.
	 * @param additionalExitNames
	 *            a set of names of exit statements that should be recognized in addition to the system defined ones.
	 * @param isNestedSwitch
	 *            whether the statements are part of a nested switch statement.
	 * @return true if the else is unconditional, false otherwise.
	 */
	private static boolean isUnconditionalSwitchExitGivenElseAsLastEntity(ShallowEntity otherEntity,
			Set<String> additionalExitNames, boolean isNestedSwitch) {
		List<ShallowEntity> siblings = otherEntity.getParent().getChildren();

		int entityId = siblings.indexOf(otherEntity);

		if (!isUnconditionalSwitchExit(otherEntity.getChildren(), additionalExitNames, isNestedSwitch)) {
			return false;
		}

		--entityId;
		// The walk goes back over the directly preceding "else if" siblings. Index 0 is never
		// tested for "else if", so the final check always covers the entity at the stop index,
		// normally the opening if. For example, `if {return;} else if {break;} else {throw;}`
		// gives true, and an empty branch gives false.
		while (entityId > 0 && "else if".equals(siblings.get(entityId).getSubtype())) {
			if (!isUnconditionalSwitchExit(siblings.get(entityId).getChildren(), additionalExitNames,
					isNestedSwitch)) {
				return false;
			}
			--entityId;
		}

		return isUnconditionalSwitchExit(siblings.get(entityId).getChildren(), additionalExitNames, isNestedSwitch);
	}

	/**
	 * Determines if the given list of {@code stmts} ends in an unconditional switch exit statement.
	 * <p>
	 * If {@code additionalExitNames} are given, statements whose names are in this set are considered unconditional
	 * switch exit statements in addition to those defined by {@link #UNCONDITIONAL_SWITCH_EXIT_STATEMENT_NAMES} or
	 * {@link #UNCONDITIONAL_NESTED_SWITCH_EXIT_STATEMENT_NAMES}, depending on the value of {@code isNestedSwitch}.
	 * <p>
	 * If {@code isNestedSwitch} is set to true, only the statements in
	 * {@link #UNCONDITIONAL_NESTED_SWITCH_EXIT_STATEMENT_NAMES} are considered.
	 * 
	 * @param stmts
	 *            the list of statements to process.
	 * @param additionalExitNames
	 *            a set of names of exit statements that should be recognized in addition to the system defined ones.
	 * @param isNestedSwitch
	 *            whether the statements are part of a nested switch statement.
	 * @return true if {@code stmts} ends in an unconditional switch exit statement.
	 */
	private static boolean isUnconditionalSwitchExit(List<ShallowEntity> stmts, Set<String> additionalExitNames,
			boolean isNestedSwitch) {
		// An empty statement list never counts as an exit.
		if (!stmts.isEmpty()
				&& isUnconditionalSwitchExit(CollectionUtils.getLast(stmts), additionalExitNames, isNestedSwitch)) {
			return true;
		}
		return false;
	}

	/**
	 * Searches for typedef and using and extracts mapping for resolving alias names. It is assumed that the code
	 * compiles and typedef/using aliases is sensible. Furthermore it is assumed that the alias target is fully resolved
	 * - hence can be inserted without any lookup for known aliases.
	 * 
	 * <p>
	 * If alias resolved replacement tokens contain more tokens than
	 * {@value #MAX_PROCESSED_TOKENS_DURING_REPLACEMENT}, they are dropped to avoid OOM error.
	 * 
	 * @param tokens
	 *            a token stream to search in
	 * @return the mapping from alias names to replacement tokens
	 */
	public static Map<String, List<IToken>> getAliasMapping(List<IToken> tokens) {

		Map<String, List<IToken>> result = new HashMap<>();

		for (int i = 0; i < tokens.size(); ++i) {
			IToken currentToken = tokens.get(i);
			ETokenType currentTokenType = currentToken.getType();

			if (currentTokenType != ETokenType.TYPEDEF && currentTokenType != ETokenType.USING) {
				continue;
			}

			// The search starts at i + 2, so a bare `typedef;` is skipped and tokenBuffer always
			// holds at least one token. A ';' inside braces is not top level, so `typedef struct
			// {...} S;` ends at the outer ';'. That buffer contains a brace and is then filtered
			// out.
			int semicolonIx = TokenStreamUtils.findFirstTopLevel(tokens, i + 2, EnumSet.of(ETokenType.SEMICOLON),
					Arrays.asList(ETokenType.LBRACE), Arrays.asList(ETokenType.RBRACE));

			if (semicolonIx == -1) {
				continue;
			}

			List<IToken> tokenBuffer = tokens.subList(i + 1, semicolonIx);
			// Tokens of a processed declaration are not rescanned. The loop increment continues
			// after the ';'.
			i = semicolonIx;

			// filter out broken and weird cases, like "typedef __typeof__ (i) int;"
			if (currentTokenType == ETokenType.TYPEDEF && isTypedefUsedForAliasResolution(tokenBuffer)) {
				// the name of the typedef is the last token
				// handling example: typedef __attribute__ (foo1) typedef __attribute__(foo2) Int Int;
				// (yeah, crazy, stupid C!) here the recursive resolving will do its magic.
				IToken lastToken = tokenBuffer.get(tokenBuffer.size() - 1);
				// Definitions are resolved in source order against earlier entries only. For
				// example, `typedef unsigned long ulong; typedef ulong size;` maps size to
				// [unsigned, long]. A later definition of the same name replaces the earlier one.
				insertAlias(lastToken.getText(), tokenBuffer.subList(0, tokenBuffer.size() - 1), result);
			} else if (currentTokenType == ETokenType.USING
					&& TokenStreamUtils.startsWith(tokenBuffer, ETokenType.IDENTIFIER, ETokenType.EQ)) {
				// we insert alias name = replacement tokens
				insertAlias(tokenBuffer.get(0).getText(), tokenBuffer.subList(2, tokenBuffer.size()), result);
			}
		}

		return result;
	}

	/**
	 * @return true, if the typedef is used for obscuring a type (false otherwise). Example:
	 *         {@code typedef unsigned long ulong}
	 */
	private static boolean isTypedefUsedForAliasResolution(List<IToken> tokenBuffer) {
		// filter out function definitions and function pointers
		return !TokenStreamUtils.containsAny(tokenBuffer, ETokenType.LBRACE, ETokenType.LPAREN);
	}

	/**
	 * Inserts the given name with replacement tokens into a list of alias mappings. Logs warning if replacement tokens
	 * contain more tokens than {@value #MAX_PROCESSED_TOKENS_DURING_REPLACEMENT} and drops mapping to avoid OOM error.
	 */
	private static void insertAlias(String key, List<IToken> replacementTokens, Map<String, List<IToken>> aliasMapping) {
		List<IToken> alias = resolveAliases(replacementTokens, aliasMapping);

		// Resolved entries can multiply. A target that uses a 40-token alias 30 times resolves to
		// 1200 tokens and is dropped. Later uses of that name then stay unresolved.
		if (alias.size() > MAX_PROCESSED_TOKENS_DURING_REPLACEMENT) {
			LOGGER.warn("Skipping alias for " + key + " as resolved replacement would exceed "
					+ MAX_PROCESSED_TOKENS_DURING_REPLACEMENT + " tokens in file "
					+ CollectionUtils.getAny(replacementTokens).getOriginId());
		} else {
			aliasMapping.put(key, alias);
		}
	}

	/**
	 * Resolves all aliases in an token stream by replacing each alias with its mapped tokens in a new list. Replacing
	 * explodes the list of tokens!
	 * 
	 * @param tokens
	 *            the token stream - e.g. an alias definition
	 * @param aliasMapping
	 *            the mapping of known aliases
	 * @return the token stream with resolved aliases.
	 */
	public static List<IToken> resolveAliases(List<IToken> tokens, Map<String, List<IToken>> aliasMapping) {
		List<IToken> alias = new ArrayList<>();
		// This is a single, non-recursive pass over IDENTIFIER tokens. Nested aliases are expanded
		// only because the mapped lists were already resolved when they were inserted.
		for (IToken t : tokens) {
			if (t.getType() == ETokenType.IDENTIFIER && aliasMapping.containsKey(t.getText())) {
				alias.addAll(aliasMapping.get(t.getText()));
			} else {
				alias.add(t);
			}
		}
		return alias;
	}

	/**
	 * Returns whether the given entity contains content originating from a macro expansion.
	 */
	public static boolean containsMacroExpandedContent(ShallowEntity entity) {
		return containsMacroExpandedContent(entity.includedTokens());
	}

	/**
	 * Returns whether the given list of tokens contains content originating from a macro expansion.
	 */
	private static boolean containsMacroExpandedContent(List<IToken> tokens) {
		// Only the first token's language decides whether preprocessor origin is examined at all.
		if (tokens.isEmpty() || !CPreprocessingUtils.C_PREPROCESSOR_LANGUAGES.contains(tokens.get(0).getLanguage())) {
			return false;
		}

		return PreprocessedTokenStreamUtils.containsMacroExpandedContent(tokens);
	}

	/** Returns whether the given entity is ({class/struct}) constant or static. */
	public static boolean isConstOrStatic(ShallowEntity entity) {

		if (entity.getParent() != null) {
			int entityIdx = entity.getParent().getChildren().indexOf(entity);
			if (entityIdx > 0) {
				ShallowEntity prevEntity = entity.getParent().getChildren().get(entityIdx - 1);
				// For an anonymous struct, such as `static struct { int x; } s;`, the qualifiers
				// sit on the preceding anonymous type entity, not on the variable.
				if (prevEntity.getType() == EShallowEntityType.TYPE && "<anonymous>".equals(prevEntity.getName())) {
					// check the previous entity (usually the anonymous type of a static or const anonymous struct):
					return TokenStreamUtils.containsAny(prevEntity.ownStartTokens(), ETokenType.STATIC, ETokenType.CONST);
				}
			}
		}

		// check if static or const is declared before the identifier
		List<IToken> tokens = entity.ownStartTokens();
		int identPos = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.IDENTIFIER);
		if (identPos == -1) {
			return false;
		}

		// Only qualifiers before the first identifier count, in the range [0, identPos).
		return TokenStreamUtils.containsAny(tokens, 0, identPos, ETokenType.STATIC, ETokenType.CONST);
	}
}
