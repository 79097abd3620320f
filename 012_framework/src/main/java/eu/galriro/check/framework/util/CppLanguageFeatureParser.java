package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;
import eu.galriro.check.framework.util.variable.CLikeVariableUseExtractor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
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
 */
public class CppLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** Class logger. */
	private static final Logger LOGGER = LogManager.getLogger();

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
			if ("auto".equals(returnType)) {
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
		String matchingMethodReturnType = super.getReturnType(entity);
		// A deduced `auto` with no direct return statement in the matched entity is reported as
		// void.
		if (matchingMethodReturnType.equals("auto") && !hasReturnStatement(matchingMethodEntity.get()))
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
				.filter(index -> index >= 0)
				// check that next token is an identifier representing a variable address
				.filter(index -> tokens.get(index + 1).getType().isIdentifier())
				// equals operator would also count
				.filter(index -> tokens.get(index + 2).getType() != ETokenType.EQ).anyMatch(index -> {
					if (index == 0) {
						return true;
					}
					// & operator could also be bitwise and operator: check that it is not preceded 
					// by an identifier variable or access on it that indicates AND of values.
					ETokenType predecessorType = tokens.get(index - 1).getType();
					if (predecessorType == ETokenType.RBRACE || predecessorType == ETokenType.IDENTIFIER) {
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
}
