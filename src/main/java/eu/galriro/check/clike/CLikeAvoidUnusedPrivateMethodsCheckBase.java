package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class of checks that report private methods of C-like languages that are never called. A method is
 * called if a call (or reference) with its name and a matching number of arguments occurs outside of the
 * method itself in its top-level class.
 */
public abstract class CLikeAvoidUnusedPrivateMethodsCheckBase extends CheckImplementationBase {

	/** The feature parser of the checked language. */
	protected final CLikeLanguageFeatureParserBase languageFeatureParser;

	/** Constructor. */
	protected CLikeAvoidUnusedPrivateMethodsCheckBase(CLikeLanguageFeatureParserBase languageFeatureParser) {
		CCSMAssert.isNotNull(languageFeatureParser);
		this.languageFeatureParser = languageFeatureParser;
	}

	/** Returns the calls and references of methods in the file. */
	protected abstract List<MethodDescription> getMethodCalls() throws CheckException;

	/** Returns the definitions of the methods to check. */
	protected abstract List<MethodDescription> getMethodDefinitionsToCheck() throws CheckException;

	/** Reports each method to check that no call refers to. */
	@Override
	public void execute() throws CheckException {
		List<MethodDescription> methodCalls = getMethodCalls();
		for (MethodDescription definition : getMethodDefinitionsToCheck()) {
			if (methodCalls.stream().noneMatch(call -> call.calls(definition))) {
				createFindingOnFirstLine("Unused private method `" + definition.getName() + "`",
						definition.getEntity());
			}
		}
	}

	/** Returns the top-level entities of the file in the check's code view. */
	protected List<ShallowEntity> getAbstractSyntaxTree() throws CheckException {
		return context.getAbstractSyntaxTree(getCodeViewOption());
	}

	/** Returns all statements and attributes of the file, at every depth. */
	protected List<ShallowEntity> getUnfilteredStatementAndAttributeEntities() throws CheckException {
		return ShallowEntityTraversalUtils.listEntitiesOfTypes(getAbstractSyntaxTree(),
				EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE));
	}

	/** Returns the calls in the tokens of the entity: identifiers followed by an opening parenthesis. */
	protected List<MethodDescription> extractMethodCallsFromEntity(ShallowEntity entity, List<IToken> tokens) {
		List<MethodDescription> methodCalls = new ArrayList<>();
		for (int index : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.IDENTIFIER,
				ETokenType.LPAREN)) {
			if (index > 0 && tokens.get(index - 1).getType() == ETokenType.NEW) {
				continue;
			}
			methodCalls.add(new MethodDescription(tokens.get(index).getText(), getClassName(entity, tokens, index),
					getNumberOfParametersForMethodCall(tokens, index), false, entity));
		}
		return methodCalls;
	}

	/** Returns the descriptions of the given method definitions. */
	protected List<MethodDescription> extractMethodDefinitions(List<ShallowEntity> methods) {
		List<MethodDescription> definitions = new ArrayList<>();
		for (ShallowEntity method : methods) {
			List<List<IToken>> parameters = languageFeatureParser.getSplitParameterTokens(method);
			boolean hasVariableLengthArgumentList = parameters.stream()
					.anyMatch(parameter -> TokenStreamUtils.contains(parameter, ETokenType.ELLIPSIS));
			definitions.add(new MethodDescription(method.getName(),
					getClassName(method, method.ownStartTokens(), 0), parameters.size(),
					hasVariableLengthArgumentList, method));
		}
		return definitions;
	}

	/**
	 * Returns the name of the class that a call or definition at the index of the entity's tokens belongs
	 * to: the top-level type enclosing the entity, in which all its private methods are visible (empty if
	 * there is none).
	 */
	protected static String getClassName(ShallowEntity entity, List<IToken> tokens, int index) {
		String className = "";
		for (ShallowEntity current = entity; current != null; current = current.getParent()) {
			if (current.getType() == EShallowEntityType.TYPE) {
				className = current.getName();
			}
		}
		return className;
	}

	/**
	 * Returns the number of arguments of the call (or parameters of the definition) whose argument list
	 * is the first one from the index on, or -1 if it has none.
	 */
	protected static int getNumberOfParametersForMethodCall(List<IToken> tokens, int index) {
		List<IToken> arguments = getArgumentTokens(tokens, index);
		if (arguments == null) {
			return -1;
		}
		if (arguments.isEmpty()) {
			return 0;
		}
		int count = 1;
		int nesting = 0;
		int angleNesting = 0;
		for (int i = 0; i < arguments.size(); i++) {
			switch (arguments.get(i).getType()) {
			case LPAREN, LBRACK, LBRACE:
				nesting++;
				break;
			case RPAREN, RBRACK, RBRACE:
				nesting--;
				break;
			case LT:
				// a generic type as in Map<K, V>
				if (i > 0 && arguments.get(i - 1).getType() == ETokenType.IDENTIFIER && i + 1 < arguments.size()
						&& EnumSet.of(ETokenType.IDENTIFIER, ETokenType.QUESTION, ETokenType.GT)
								.contains(arguments.get(i + 1).getType())
						&& TokenStreamUtils.firstTokenOfType(arguments, i + 1, ETokenType.GT) != -1) {
					angleNesting++;
				}
				break;
			case GT:
				angleNesting = Math.max(0, angleNesting - 1);
				break;
			case COMMA:
				if (nesting == 0 && angleNesting == 0) {
					count++;
				}
				break;
			default:
				break;
			}
		}
		return count;
	}

	/**
	 * Returns whether the argument (or parameter) list that is the first one from the index on ends with a
	 * variable length argument (<code>...</code>).
	 */
	protected static boolean hasVariableLengthArgumentList(List<IToken> tokens, int index) {
		List<IToken> arguments = getArgumentTokens(tokens, index);
		return arguments != null && TokenStreamUtils.contains(arguments, ETokenType.ELLIPSIS);
	}

	/**
	 * Returns the tokens between the first opening parenthesis from the index on and its closing one, or
	 * null if the name at the index is not followed by a parenthesis.
	 */
	private static List<IToken> getArgumentTokens(List<IToken> tokens, int index) {
		int opening = TokenStreamUtils.firstTokenOfType(tokens, index, ETokenType.LPAREN);
		if (opening == -1 || TokenStreamUtils.containsAny(tokens, index, opening, ETokenType.SEMICOLON,
				ETokenType.LBRACE, ETokenType.RPAREN, ETokenType.EQ)) {
			return null;
		}
		int closing = TokenStreamUtils.findMatchingClosingToken(tokens, opening + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (closing == -1) {
			return null;
		}
		return tokens.subList(opening + 1, closing);
	}

	/** A method definition or a call of (or reference to) a method. */
	public static class MethodDescription {

		/** The name of the method. */
		private final String name;

		/** The name of the class the method belongs to; empty if unknown (a call then fits any class). */
		private final String className;

		/** The number of parameters or arguments; -1 if unknown (a call then fits any number). */
		private final int numberOfParameters;

		/** Whether the method's last parameter takes a variable number of arguments. */
		private final boolean hasVariableLengthArgumentList;

		/** The entity that defines the method or holds the call. */
		private final ShallowEntity entity;

		/** Constructor. */
		public MethodDescription(String name, String className, int numberOfParameters,
				boolean hasVariableLengthArgumentList, ShallowEntity entity) {
			this.name = name;
			this.className = className;
			this.numberOfParameters = numberOfParameters;
			this.hasVariableLengthArgumentList = hasVariableLengthArgumentList;
			this.entity = entity;
		}

		/** Returns the name of the method. */
		public String getName() {
			return name;
		}

		/** Returns the number of parameters or arguments (-1 if unknown). */
		public int getNumberOfParameters() {
			return numberOfParameters;
		}

		/** Returns the entity that defines the method or holds the call. */
		public ShallowEntity getEntity() {
			return entity;
		}

		/**
		 * Returns whether this call refers to the given definition: same name and class, a fitting number of
		 * arguments, and not made from within the defined method itself.
		 */
		public boolean calls(MethodDescription definition) {
			if (!name.equals(definition.name)
					|| (!className.isEmpty() && !className.equals(definition.className))) {
				return false;
			}
			for (ShallowEntity current = entity; current != null; current = current.getParent()) {
				if (current == definition.entity) {
					return false;
				}
			}
			return numberOfParameters == -1 || definition.numberOfParameters == numberOfParameters
					|| (definition.hasVariableLengthArgumentList
							&& numberOfParameters >= definition.numberOfParameters - 1);
		}
	}
}
