package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * This check searches for functions that are not in prototype form.
 */
@Check(id = "cqse-functions-in-prototype-form", languages = { ELanguage.CPP,
		ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.OBJECTIVE_C,
		ELanguage.OBJECTIVE_CPP }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class FunctionsInPrototypeFormCheck extends CheckImplementationBase {

	/**
	 * Whether empty parameter lists are reported. Disabled by default, as in C a function with an empty parameter list
	 * is not equal to a function whose parameters are void, while in C++ both take no parameters.
	 */
	@CheckOption(name = "Force to explicitly specify void for functions without parameters", description = "Enable this to check Misra conformance. "
			+ "In C a function with the following signature 'int foo()' takes an unspecified number of arguments. "
			+ "To explicitly specify that the function takes no arguments void should be used eg. 'int foo(void)'. "
			+ "In C++ this is not the case and enabling this check leads to false positives.")
	private boolean checkVoidForEmptyParameters = false;

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	// Matches `(*name)` followed by a parenthesized group. For `typedef int (*cb)(int, char);`
	// group 0 spans `(int, char)`.
	private static final TokenPattern FUNCTION_POINTER_PATTERN = new TokenPattern()
			.sequence(ETokenType.LPAREN, ETokenType.MULT, ETokenType.IDENTIFIER, ETokenType.RPAREN)
			.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false).group(0);

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Type names are gathered before methods are visited so that the constructor-call
		// heuristic can look them up.
		Set<String> namesOfTypesDefinedInCurrentFile = new HashSet<>();
		List<ShallowEntity> entities = context.getAbstractSyntaxTree(getCodeViewOption());
		for (ShallowEntity type : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.TYPE)) {
			namesOfTypesDefinedInCurrentFile.add(type.getName());
			if (type.getSubtype().equals("typedef")) {
				processTypedef(type);
			}
		}

		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			if (LanguageFeatureParser.OBJECTIVE_C.isObjectiveCMethod(method)) {
				// Objective-C methods are not checked for prototype form.
				continue;
			}
			// Declarations are handled here and skipped below, so they are never processed twice.
			if (method.getSubtype().equals("function declaration")) {
				// Function declarations can also be used to invoke constructors.
				// Here we try to filter out invocations of constructors, to avoid facing too many false positives.
				processFunctionDeclaration(method, namesOfTypesDefinedInCurrentFile);
				continue;
			}
			// Only definitions and function pointer declarations reach processMethod().
			if (!method.getSubtype().equals("function") && !method.getSubtype().equals("function pointer declaration")) {
				continue;
			}
			processMethod(method);
		}
	}

	private void processFunctionDeclaration(ShallowEntity functionDeclarationEntity, Set<String> namesOfDefinedTypes)
			throws CheckException {

		List<List<IToken>> parameters = featureParser(context.getLanguage())
				.getSplitParameterTokens(functionDeclarationEntity);
		if (!areArgumentsForConstructorInvocation(parameters, namesOfDefinedTypes)) {
			processParameters(functionDeclarationEntity, parameters);
		}
	}

	/**
	 * Returns true if the given method parameters are likely to be arguments for an invocation of a constructor.
	 * Parameters are inspected in order: the first one that looks like an argument (see {@link #isCppArgument}) yields
	 * true, the first one that looks like a data type (see {@link #isCppDataType}) yields false. If neither is found,
	 * true is returned. An empty parameter list yields false.
	 */
	private static boolean areArgumentsForConstructorInvocation(List<List<IToken>> parameters,
			Set<String> namesOfDefinedTypes) {

		// An empty list is not taken as a constructor call, so `f()` can still be reported for a
		// missing `void`.
		if (parameters.isEmpty()) {
			return false;
		}

		// The first decisive parameter wins. `Foo x(1, y)` is a constructor call because of the
		// literal, while `g(size_t n)` is a declaration because of the `_t` suffix.
		for (List<IToken> parameter : parameters) {
			if (isCppArgument(parameter)) {
				return true;
			}
			if (isCppDataType(TokenStreamTextUtils.concatTokenTexts(parameter), namesOfDefinedTypes)) {
				return false;
			}
		}

		// Lists of plain identifiers, such as `Foo x(a, b)`, fall through to here and are skipped
		// as constructor calls.
		return true;
	}

	private static boolean isCppArgument(List<IToken> parameter) {
		// A single-token parameter counts as an argument only if it is a literal; a lone
		// identifier is undecided.
		if (parameter.size() == 1) {
			return parameter.get(0).getType().isLiteral();
		}
		for (IToken token : parameter) {
			ETokenType currentType = token.getType();
			if (currentType == ETokenType.LBRACE || currentType == ETokenType.DOT || currentType == ETokenType.COMMA) {
				return true;
			}
		}
		return false;
	}

	private static boolean isCppDataType(String parameterName, Set<String> namesOfDefinedTypes) {
		// The whole parameter text is compared, so `Foo` matches a defined type `Foo`, but `Foo
		// *p` does not.
		return parameterName.endsWith("_t") || namesOfDefinedTypes.contains(parameterName);
	}

	private void processTypedef(ShallowEntity entity) throws CheckException {
		TokenPatternMatch match = FUNCTION_POINTER_PATTERN.findFirstMatch(entity.ownStartTokens());
		if (match == null) {
			return;
		}

		List<IToken> parameterTokens = TokenStreamUtils.tokensBetweenWithNesting(match.groupTokens(0),
				ETokenType.LPAREN, ETokenType.RPAREN);

		processParameters(entity, featureParser(context.getLanguage()).splitVariableTokens(parameterTokens));
	}

	private void processMethod(ShallowEntity entity) throws CheckException {
		List<List<IToken>> parameters = featureParser(context.getLanguage()).getSplitParameterTokens(entity);

		if (LanguageFeatureParser.CPP.isTemplated(entity)
				&& allMethodParametersAreInTemplateSpecialization(entity, parameters)) {
			return;
		}

		processParameters(entity, parameters);
	}

	private void processParameters(ShallowEntity entity, List<List<IToken>> parameters) throws CheckException {
		// `(void)` is one parameter, not an empty list, so only `()` can reach this finding.
		if (parameters.isEmpty()) {
			if (checkVoidForEmptyParameters) {
				buildFinding("Not in prototype form, missing ``void`` in parameter list",
						buildLocation().forTokens(entity.ownStartTokens()))
								.createAndStore();
			}
			return;
		}

		for (List<IToken> parameter : parameters) {

			if (parameter.isEmpty()) {
				continue;
			}

			// A lone `void` parameter (e.g. `(void)`) or one containing `...` ends the scan; later
			// parameters are not inspected.
			if ((parameter.size() == 1 && parameter.get(0).getType() == ETokenType.VOID)
					|| TokenStreamUtils.contains(parameter, ETokenType.ELLIPSIS)) {
				break;
			}

			// `where` is lexed as a keyword, so it is substituted here, before name extraction, to
			// let it be used as a parameter name.
			parameter = substituteWhereToken(parameter);

			String type = getParameterType(context.getLanguage(), parameter);
			IToken variableName = getParameterVariableName(context.getLanguage(), parameter);

			if ((variableName != null && !StringUtils.isEmpty(type))
					|| (entity.getSubtype().equals("function") && isCommentedParameterName(parameter))) {
				continue;
			}

			buildFinding("Not all parameter names are specified", buildLocation().forTokens(entity.ownStartTokens()))
					.createAndStore();

			// At most one finding is reported per entity.
			break;
		}
	}

	/** Select the correct language feature parser for the given language. */
	private static CLikeLanguageFeatureParserBase featureParser(ELanguage language) {
		switch (language) {
		case OBJECTIVE_C:
			return LanguageFeatureParser.OBJECTIVE_C;
		case OBJECTIVE_CPP:
			return LanguageFeatureParser.OBJECTIVE_CPP;
		case CPP:
		case CPP_MS_CLI:
			return LanguageFeatureParser.CPP;
		case C:
		default:
			return LanguageFeatureParser.C;
		}
	}

	/**
	 * Returns the type of the given parameter.
	 */
	private static String getParameterType(ELanguage language, List<IToken> parameter) {
		return featureParser(language).getVariableTypeFromTokens(parameter);
	}

	/**
	 * Returns the variable name token of the given parameter, or {@code null} if there is none.
	 */
	private static IToken getParameterVariableName(ELanguage language, List<IToken> parameter) {
		return featureParser(language).getVariableNameFromTokens(parameter);
	}

	/**
	 * {@code true} if all tokens from the parameters of the given {@link ShallowEntity methodEntity} are in the template
	 * parameters of a templated {@link ShallowEntity}. <br>
	 * (f.e. {@code functions} or {@code functionTemplates})
	 */
	private boolean allMethodParametersAreInTemplateSpecialization(ShallowEntity methodEntity,
			List<List<IToken>> methodParameters) throws CheckException {

		// Getting the template with the previous entity
		ShallowEntity templateEntity = ShallowEntityTraversalUtils.getPreviousEntity(methodEntity);
		// The template header is taken to be the preceding entity. With none, the list is empty
		// and every uncommented parameter fails the test.
		List<List<IToken>> templateParameters = getTemplateParameters(templateEntity);

		for (List<IToken> methodParameter : methodParameters) {
			// Confirm if every method parameter exists in the template parameters
			if (!existsInTemplateParameters(methodParameter, templateParameters)
					&& !isCommentedParameterName(methodParameter)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns parameters of the given templates.
	 */
	private static List<List<IToken>> getTemplateParameters(ShallowEntity templateEntity) {
		if (templateEntity == null) {
			return Collections.emptyList();
		}

		List<IToken> templateParameters = TokenStreamUtils.tokensBetweenWithNesting(templateEntity.ownStartTokens(),
				ETokenType.LT, ETokenType.GT);
		return LanguageFeatureParser.CPP.splitVariableTokens(templateParameters);
	}

	/**
	 * Checks whether a method parameter is part of a template parameters.
	 */
	private static boolean existsInTemplateParameters(List<IToken> methodParameter,
			List<List<IToken>> templateParameters) {

		for (List<IToken> templateParameter : templateParameters) {
			// A parameter matches if any of its tokens equals, in type and text, a token of a
			// template parameter; e.g. `T value` matches `typename T` through `T`.
			if (methodParameter.stream()
					.anyMatch(token -> TokenStreamUtils.getTokenByTypeAndText(templateParameter, token.getText(),
							Collections.singleton(token.getType())) != null)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns whether the given parameter is directly followed by a traditional comment, e.g. a commented-out
	 * parameter name.
	 */
	private boolean isCommentedParameterName(List<IToken> parameter) throws CheckException {
		List<IToken> tokens = context.getTokens(getCodeViewOption());
		// The parameter's tokens are located in the full stream by the offset of their first
		// token; the token right after its last token is the one tested. Requires a non-empty
		// parameter.
		int parameterIndex = TokenStreamUtils.indexOfByOffset(tokens, parameter.get(0).getOffset());
		return parameterIndex + parameter.size() < tokens.size() && tokens.get(parameterIndex + parameter.size())
				.getType() == ETokenType.TRADITIONAL_COMMENT;
	}

	/**
	 * Replaces {@code where} keyword tokens by identifier tokens, so that they are treated as variable names.
	 */
	private static List<IToken> substituteWhereToken(List<IToken> tokens) {
		List<IToken> tokensWithSubstitutions = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType() == ETokenType.WHERE) {
				// Offset, line, text and origin are kept, so finding locations are unchanged by
				// the substitution.
				token = token.newToken(ETokenType.IDENTIFIER, token.getOffset(), token.getLineNumber(),
						token.getText(), token.getOriginId());
			}
			tokensWithSubstitutions.add(token);
		}
		return tokensWithSubstitutions;
	}
}
