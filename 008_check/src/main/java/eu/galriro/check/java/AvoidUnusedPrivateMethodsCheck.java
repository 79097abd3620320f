package eu.galriro.check.java;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/** {@SolmeRio.Doc} */
@ACheck(name = "Avoid unused private methods", description = "This rule is reported when a private method in your code exists but is not called by any code path.", groupName = "Unused code", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.JAVA, ELanguage.XTEND }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AvoidUnusedPrivateMethodsCheck extends CheckImplementationBase {

	/** Methods that are ignored, mapped to the parameter counts to ignore */
	private static final SetMap<String, Integer> IGNORED_METHODS = new SetMap<String, Integer>();

	/** Value that indicates that the arity of a method is unknown */
	private static final int UNKNOWN_ARITY = -1;

	/**
	 * readObject and writeObject methods with one parameter are used by Java
	 * serialization and we therefore ignore them
	 */
	static {
		// Java serialization calls these one-parameter hooks, so no call to them appears in
		// source. Overloads with other parameter counts are still checked.
		IGNORED_METHODS.add("readObject", 1);
		IGNORED_METHODS.add("writeObject", 1);
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {

		// Calls are matched by name and argument count only, whatever the receiver. A same-named
		// call on another object therefore counts as a use.
		SetMap<String, Integer> methodCalls = retrieveMethodUsages();
		List<ShallowEntity> methods = select("//METHOD[not(subtype('constructor')) and modifiers('private')]");
		for (ShallowEntity method : CollectionUtils.filter(methods,
				AvoidUnusedPrivateMethodsCheck::isIncludedMethod)) {
			String methodName = method.getName();
			// Null means no call or reference with this name exists anywhere.
			Set<Integer> callArities = methodCalls.getCollection(methodName);
			if (callArities != null && isCalled(method, callArities)) {
				continue;
			}
			createFindingOnFirstLine("Private method '" + methodName
					+ "' is unused!", method);
		}
	}

	/**
	 * Returns a set that maps names of called methods to the set of numbers of
	 * arguments with which these are called.
	 */
	private SetMap<String, Integer> retrieveMethodUsages() throws CheckException {

		SetMap<String, Integer> calledMethods = new SetMap<String, Integer>();

		for (ShallowEntity entity : select("//STATEMENT | //ATTRIBUTE")) {
			retrieveMethodUsages(entity, calledMethods);
		}

		return calledMethods;
	}

	/**
	 * Extracts a set of method calls for the given entity. These are added to
	 * the set of all calls.
	 */
	private static void retrieveMethodUsages(ShallowEntity entity,
			SetMap<String, Integer> calledMethods) {
		retrieveMethodUsages(entity.ownStartTokens(), calledMethods);
		if (entity.hasChildren()) {
			retrieveMethodUsages(entity.ownEndTokens(), calledMethods);
		}
	}

	/**
	 * Extracts a set of method calls for the given entity. These are added to
	 * the set of all calls.
	 */
	private static void retrieveMethodUsages(List<IToken> tokens,
			SetMap<String, Integer> calledMethods) {
		retrieveMethodCalls(tokens, calledMethods);
		retrieveMethodReferences(tokens, calledMethods);
	}

	/** Retrieves method calls inside the given list of tokens */
	private static void retrieveMethodCalls(List<IToken> tokens,
			SetMap<String, Integer> calledMethods) {

		// Any identifier directly followed by '(' is recorded as a call. So "new Foo(a)" is
		// recorded as Foo with one argument.
		List<Integer> callIndices = TokenStreamUtils.findTokenTypeSequences(
				tokens, 0, ETokenType.IDENTIFIER, ETokenType.LPAREN);

		for (int callIndex : callIndices) {
			// callIndex + 1 is the '(' that follows the identifier.
			List<IToken> parameters = TokenStreamUtils
					.tokensBetweenWithNesting(tokens, callIndex + 1,
							ETokenType.LPAREN, ETokenType.RPAREN);

			// Empty parentheses give arity 0. Otherwise only top-level commas split the arguments,
			// so in "f(a, g(b, c))" f gets 2 and g gets 2.
			int count = 0;
			if (parameters.size() > 0) {
				count = TokenStreamUtils.splitWithNesting(parameters,
						ETokenType.COMMA,
						Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACK,
								ETokenType.LBRACE),
						Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACK,
								ETokenType.RBRACE)).size();
			}

			calledMethods.add(tokens.get(callIndex).getText(), count);
		}
	}

	/** Retrieves method references inside the given list of tokens */
	private static void retrieveMethodReferences(List<IToken> tokens,
			SetMap<String, Integer> calledMethods) {

		// A "::name" method reference does not show how many arguments will be passed. It is
		// recorded as UNKNOWN_ARITY, which matches every overload.
		List<Integer> referenceIndices = TokenStreamUtils
				.findTokenTypeSequences(tokens, 0, ETokenType.COLON,
						ETokenType.COLON, ETokenType.IDENTIFIER);

		for (int referenceIndex : referenceIndices) {
			calledMethods.add(tokens.get(referenceIndex + 2).getText(),
					UNKNOWN_ARITY);
		}
	}

	/** Checks whether a method is ever called. */
	private static boolean isCalled(ShallowEntity method,
			Set<Integer> callArities) {
		// The declared arity is the number of parameter names, so a varargs parameter counts as
		// one.
		int methodArity = ShallowParsingUtils.extractParameterNameTokens(method).size();

		// Any one of three cases keeps the method from being reported: a reference of unknown
		// arity, an exact arity match, or a varargs method called with at least its arity minus one
		// arguments.
		return callArities.contains(UNKNOWN_ARITY)
				|| callArities.contains(methodArity)
				|| isCalledWithHigherArityAndHasVariableLengthArgumentList(
						method, methodArity, callArities);

	}

	/** Checks special case of variable length argument list */
	private static boolean isCalledWithHigherArityAndHasVariableLengthArgumentList(
			ShallowEntity method, int methodArity, Set<Integer> callArities) {
		// For "f(String s, Object... rest)" the arity is 2, and calls with 1, 2 or 3 arguments
		// count as uses.
		if (hasVariableLengthArgumentList(method)
				&& containsValueHigherOrEqualThan(callArities, methodArity - 1)) {
			return true;
		}
		return false;
	}

	/** Checks if the given values contain a value higher than or equal to the given value */
	private static boolean containsValueHigherOrEqualThan(Set<Integer> values,
			int comparisonValue) {
		for (int value : values) {
			if (value >= comparisonValue) {
				return true;
			}
		}
		return false;
	}

	/** Checks if a method has a variable length argument list as parameter */
	private static boolean hasVariableLengthArgumentList(ShallowEntity method) {
		List<IToken> tokens = method.ownStartTokens();
		// A varargs parameter must come last, so ')' directly follows its name.
		return TokenStreamUtils.containsSequence(tokens, 0, tokens.size(),
				ETokenType.ELLIPSIS, ETokenType.IDENTIFIER, ETokenType.RPAREN);
	}

	/** Returns true if the given method is not excluded from evaluation. */
	private static boolean isIncludedMethod(ShallowEntity method) {
		// A method is skipped only when both its name and its parameter count are listed.
		Set<Integer> parameterCounts = IGNORED_METHODS.getCollection(method
				.getName());
		if (parameterCounts == null
				|| !parameterCounts.contains(ShallowParsingUtils.extractParameterNameTokens(method)
						.size())) {
			return true;
		}
		return false;
	}

}
