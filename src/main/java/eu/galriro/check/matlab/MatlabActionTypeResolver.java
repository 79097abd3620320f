package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.simulink.stateflow_data_typing.StateflowVariableTypeExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;

/**
 * Resolve data types of matlab action code.
 */
public class MatlabActionTypeResolver {

	/** Default data type to which a floating point literal is inferred by Simulink */
	public static final String DEFAULT_NUMBER_TYPE = "double";

	/**
	 * potential result of parsing an empty list code elements for actions.
	 */
	public static final MatlabActionAstNode EMPTY_ROOT_NODE = new MatlabActionAstNode(EMatlabActionEntityType.STATEMENT_LIST, Collections.<MatlabActionAstNode>emptyList(), Collections.<IToken>emptyList());

	/**
	 * Variable name to type.
	 */
	private final Map<String, String> variableDataTypes = new HashMap<>();
	/**
	 * AST node to type.
	 */
	private final Map<MatlabActionAstNode, String> astNodeDataTypes = new HashMap<>();

	/**
	 * Set of local defined variable / names. Used to overwrite inherited
	 * variable types
	 */
	private final Set<String> localDefinedVariables = new HashSet<>();

	/** Utility to extract the Stateflow Type from a variable */
	private final StateflowVariableTypeExtractor typeExtractor;

	/** The root elements which typs should be resolved. */
	private final MatlabActionAstNode rootNode;

	/** The state or transition used to look up variable types */
	private StateflowState state = null;
	/**
	 * The constructor used sets exactly one of state and transition; the other stays null.
	 */
	private StateflowTransition transition = null;

	private MatlabActionTypeResolver(MatlabActionAstNode rootNode,
			StateflowState state, SimulinkResolvedDataTypes resolvedDataTypes) {
		this.rootNode = rootNode;
		this.state = state;
		typeExtractor = new StateflowVariableTypeExtractor(resolvedDataTypes);
	}

	private MatlabActionTypeResolver(MatlabActionAstNode rootNode,
			StateflowTransition transition, SimulinkResolvedDataTypes resolvedDataTypes) {
		this.rootNode = rootNode;
		this.transition = transition;
		typeExtractor = new StateflowVariableTypeExtractor(resolvedDataTypes);
	}

	/**
	 * Parse the given token list to extract the hierarchy and types. Use the
	 * given state for type inference of variables
	 */
	public static MatlabActionTypeResolver from(List<IToken> tokens, StateflowState state,
			SimulinkResolvedDataTypes simulinkResolvedDataTypes) throws MatlabActionParserException {
		// Leading line breaks are dropped one by one so that a body starting with blank lines is
		// still checked for its language and parsed.
		while (TokenStreamUtils.startsWith(tokens, ETokenType.EOL)) {
			tokens = tokens.subList(1, tokens.size());
		}
		// Empty or non-MATLAB input gets the shared empty root and no deduction, so every lookup
		// returns "Unknown".
		if (tokens.isEmpty() || TokenStreamUtils.getLanguage(tokens) != ELanguage.MATLAB) {
			return new MatlabActionTypeResolver(EMPTY_ROOT_NODE, state, simulinkResolvedDataTypes);
		}
		MatlabActionAstNode rootNode = new MatlabActionParser(tokens).parse();
		MatlabActionTypeResolver resolver = new MatlabActionTypeResolver(rootNode, state, simulinkResolvedDataTypes);
		resolver.deduceTypesRecursively(rootNode);
		return resolver;
	}

	/**
	 * Parse the given token list to extract the hierarchy and types. Use the
	 * given transition for type inference of variables
	 */
	public static MatlabActionTypeResolver from(List<IToken> tokens, StateflowTransition transition,
			SimulinkResolvedDataTypes simulinkResolvedDataTypes) throws MatlabActionParserException {
		while (TokenStreamUtils.startsWith(tokens, ETokenType.EOL)) {
			tokens = tokens.subList(1, tokens.size());
		}
		if (tokens.isEmpty() || TokenStreamUtils.getLanguage(tokens) != ELanguage.MATLAB) {
			return new MatlabActionTypeResolver(EMPTY_ROOT_NODE, transition, simulinkResolvedDataTypes);
		}
		MatlabActionAstNode rootNode = new MatlabActionParser(tokens).parse();
		MatlabActionTypeResolver resolver = new MatlabActionTypeResolver(rootNode, transition,
				simulinkResolvedDataTypes);
		resolver.deduceTypesRecursively(rootNode);
		return resolver;
	}

	/**
	 * Parse the given {@link SimulinkBlock} of the type Matlab function and
	 * build a {@link MatlabActionTypeResolver} for each code fragment which is
	 * associated with a {@link StateflowState}.
	 */
	public static List<MatlabActionTypeResolver> fromMatlabFunctionBlock(SimulinkBlock matlabFunctionBlock,
			SimulinkResolvedDataTypes simulinkResolvedDataTypes) throws MatlabActionParserException {

		Optional<StateflowState> state = MatlabFunctionBlockCodeExtractionUtils
				.extractStateflowStateFromMatlabFunctionBlock(matlabFunctionBlock);

		// Without an associated Stateflow state no variable can be typed, so no resolvers are
		// built.
		if (!state.isPresent()) {
			return Collections.emptyList();
		}

		List<List<IToken>> methodBodies = MatlabFunctionBlockCodeExtractionUtils
				.extractMethodBodiesFromMatlabFunctionBlock(matlabFunctionBlock);

		List<MatlabActionTypeResolver> typeResolvers = new ArrayList<>();
		// One resolver per method body, in the order the extractor returns them; all share the
		// same state.
		for (List<IToken> methodBody : methodBodies) {
			MatlabActionTypeResolver typeResolver = from(methodBody, state.get(), simulinkResolvedDataTypes);
			typeResolvers.add(typeResolver);
		}

		return typeResolvers;
	}

	/**
	 * Parse the given {@link StateflowState} of the type Matlab function and
	 * build a {@link MatlabActionTypeResolver} for each code fragment which is
	 * associated with a the {@link StateflowState}. This method can be used for
	 * events or functions.
	 */
	public static List<MatlabActionTypeResolver> fromMatlabFunctionNode(StateflowState matlabFunctionNode,
			SimulinkResolvedDataTypes simulinkResolvedDataTypes) throws MatlabActionParserException {
		// Only MATLAB function nodes carry the EML script the method bodies are taken from.
		CCSMAssert.isTrue(matlabFunctionNode.isMatlabFunction(),
				"Method must be called with \"Matlab Function\" Stateflow nodes only");

		List<List<IToken>> methodBodies = MatlabFunctionBlockCodeExtractionUtils
				.extractMethodBodiesFromEmlScriptParameter(matlabFunctionNode);

		List<MatlabActionTypeResolver> typeResolvers = new ArrayList<>();
		for (List<IToken> methodBody : methodBodies) {
			MatlabActionTypeResolver typeResolver = from(methodBody, matlabFunctionNode, simulinkResolvedDataTypes);
			typeResolvers.add(typeResolver);
		}

		return typeResolvers;
	}

	/**
	 * Infer the data type of the given variableName regarding the AST
	 */
	public String inferDataTypeOf(String variableName) {
		// Deduction is rerun on every call, so uses of a name that come before the statement
		// typing it can pick up that type from the previous pass.
		deduceTypesRecursively(rootNode);
		return variableDataTypes.getOrDefault(variableName, "Unknown");
	}

	/**
	 * Infer the data type of the given node regarding the AST
	 */
	public String inferDataTypeOf(MatlabActionAstNode astNode) {
		// Only reads types from earlier passes; it does not rerun deduction.
		return astNodeDataTypes.getOrDefault(astNode, "Unknown");
	}

	/**
	 * @return The root node of the AST
	 */
	public MatlabActionAstNode getRootNode() {
		return rootNode;
	}

	/**
	 * Deduce the data type of variables, if they are used in e.g. arithmetic
	 * expressions together with a different data type whose type is already
	 * known.
	 */
	private void deduceTypesRecursively(MatlabActionAstNode astNode) {
		for (MatlabActionAstNode child : astNode.getChildren()) {
			deduceTypesRecursively(child);
		}
		deduceTypes(astNode);
	}

	private void deduceTypes(MatlabActionAstNode astNode) {
		switch (astNode.getType()) {
		case COMPARISON:
			deduceBooleanBinaryOperatorDataTypes(astNode);
			break;
		case ASSIGNMENT:
			deduceAssignmentType(astNode);
			break;
		case ADDITION:
		case SUBTRACTION:
		case MULTIPLICATION:
		case DIVISION:
		case MODULO:
		case POWER:
			deduceBinaryOperatorDataTypes(astNode);
			break;
		case VARIABLE:
			deduceVariableType(astNode);
			break;
		case VARIABLE_WITH_TYPE:
			deduceTypedVariableType(astNode);
			break;
		case PARENTHESIS:
			astNodeDataTypes.put(astNode,
					astNodeDataTypes.getOrDefault(astNode.getChildren().get(0), "Unknown"));
			break;
		case BOOL_OPERATION:
			deduceBoolOperationTypes(astNode);
			break;
		case FUNCTION:
			deduceFunctionTypes(astNode);
			break;
		// Integer literals are typed like floating point literals, as DEFAULT_NUMBER_TYPE.
		case INTEGER_LITERAL: // fallthrough
		case FLOATING_POINT_LITERAL:
			astNodeDataTypes.put(astNode, DEFAULT_NUMBER_TYPE);
			break;
		case BOOLEAN_LITERAL:
			astNodeDataTypes.put(astNode, "boolean");
			break;
		case STRING_LITERAL:
			astNodeDataTypes.put(astNode, "string");
			break;
		case TIME_LITERAL:
			astNodeDataTypes.put(astNode, "datetime");
			break;
		case UNARY_OPERATION:
			deduceTypeOfUnaryOperation(astNode);
			break;
		default:
			break;
		}
	}

	private void deduceTypeOfUnaryOperation(MatlabActionAstNode astNode) {
		MatlabActionAstNode child = astNode.getChildren().get(0);
		String childType = astNodeDataTypes.getOrDefault(child, "Unknown");
		astNodeDataTypes.put(astNode, childType);
	}

	private void deduceVariableType(MatlabActionAstNode astNode) {
		// The first token of a variable node is its name.
		String variableName = astNode.getTokens().get(0).getText();

		Optional<String> resolvedType = determineType(variableName);
		if (resolvedType.isPresent()) {
			astNodeDataTypes.put(astNode, resolvedType.get());
			variableDataTypes.put(variableName, resolvedType.get());
		}
	}

	private void deduceTypedVariableType(MatlabActionAstNode astNode) {
		// Typed variable nodes hold the type in the first token and the name in the second.
		String variableType = astNode.getTokens().get(0).getText();
		String variableName = astNode.getTokens().get(1).getText();

		// For casting nodes use the given type.
		astNodeDataTypes.put(astNode, variableType);
		variableDataTypes.put(variableName, variableType);
	}

	/**
	 * Determine the data type of variable represented by the given name using
	 * the state or transition. If no type can be found there, fall back to the
	 * types already derived for the variable.
	 * 
	 * @param variableName
	 *            The name of the variable
	 * @return An {@link Optional} of the {@link String} representation of the
	 *         data type. The Optional is empty for inherited or unknown types.
	 */
	private Optional<String> determineType(String variableName) {
		// The constructors set only one of state and transition, so this fails only when the
		// caller passed null for it; the state, when present, is the one used.
		CCSMAssert.isFalse(state == null && transition == null, "either state or transition must not be null");
		String resolvedType;
		if (state != null) {
			resolvedType = typeExtractor.determineType(variableName, state);
		} else {
			resolvedType = typeExtractor.determineType(variableName, transition);
		}
		// Fall back to types derived from other occurrences of the variable
		if (resolvedType == null) {
			resolvedType = variableDataTypes.get(variableName);
			return Optional.ofNullable(resolvedType);
		} else {
			// Skip special values and save them for local definition
			switch (resolvedType) {
			// Marking the name as locally defined lets later assignments to it replace its
			// recorded type instead of keeping the first one.
			case "Inherit: From definition in chart":
				localDefinedVariables.add(variableName);
				return Optional.empty();
			case "Inherit: Same as Simulink":
				return Optional.empty();
			case "Unknown":
				return Optional.empty();
			default:
				break;
			}
		}
		return Optional.of(resolvedType);
	}

	/**
	 * Transfer the known type from right side to the left side of an assignment
	 * and the node representation itself.
	 */
	private void deduceAssignmentType(MatlabActionAstNode astNode) {
		MatlabActionAstNode leftNode = astNode.getChildren().get(0);
		MatlabActionAstNode rightNode = astNode.getChildren().get(1);

		String dataType = astNodeDataTypes.getOrDefault(rightNode, "Unknown");

		// A left side already typed "Unknown" is replaced by a known right-side type; any other
		// existing type on the left is kept.
		if ("Unknown".equals(astNodeDataTypes.get(leftNode))
				&& !"Unknown".equals(dataType)) {
			// Overwrite unknown, as known types from the definition as variable
			astNodeDataTypes.put(leftNode, dataType);
		} else {
			// Try to provide a type to the left node, if it has none yet.
			astNodeDataTypes.putIfAbsent(leftNode, dataType);
		}

		astNodeDataTypes.put(astNode, dataType);

		String variableName = leftNode.getTokens().get(0).getText();
		// Locally defined variables take the type of their latest assignment; all others keep the
		// first type recorded, e.g. "a = int8(1); a = 2.5" leaves a as int8.
		if (localDefinedVariables.contains(variableName)) {
			variableDataTypes.put(variableName, dataType);
		} else {
			variableDataTypes.putIfAbsent(variableName, dataType);
		}
	}

	/**
	 * Deduce the data types of binary operation nodes. If one node is a
	 * variable, transfer the unresolved type onto it.
	 */
	private void deduceBinaryOperatorDataTypes(MatlabActionAstNode astNode) {
		MatlabActionAstNode leftNode = astNode.getChildren().get(0);
		MatlabActionAstNode rightNode = astNode.getChildren().get(1);

		// If one side is a variable, assign the type of the other side to it.
		if (EMatlabActionEntityType.VARIABLE == leftNode.getType()) {
			assignUnresolvedDataTypeFromNodeToVariable(rightNode, leftNode);
		}
		if (EMatlabActionEntityType.VARIABLE == rightNode.getType()) {
			assignUnresolvedDataTypeFromNodeToVariable(leftNode, rightNode);

		}

		// Assume that the type should be the same.
		String leftDataType = astNodeDataTypes.getOrDefault(leftNode, "Unknown");
		String rightDataType = astNodeDataTypes.getOrDefault(rightNode, "Unknown");

		// Two equal types, including two "Unknown", pass through unchanged; a single "Unknown"
		// side makes the result "Unknown".
		if (leftDataType.equals(rightDataType)) {
			astNodeDataTypes.put(astNode, leftDataType);
		} else if (!leftDataType.equals("Unknown") && !rightDataType.equals("Unknown")) {
			// If both are known but different, select data type with largest
			// range.
			astNodeDataTypes.put(astNode, SimulinkDataTypeUtils
					.selectDataTypeWithLargestRange(CollectionUtils.asHashSet(leftDataType, rightDataType)));
		} else {
			astNodeDataTypes.put(astNode, "Unknown");
		}

	}

	/**
	 * Deduce the data types of boolean binary operation nodes. Variable
	 * operands get their already known variable type.
	 */
	private void deduceBooleanBinaryOperatorDataTypes(MatlabActionAstNode astNode) {
		MatlabActionAstNode leftNode = astNode.getChildren().get(0);
		MatlabActionAstNode rightNode = astNode.getChildren().get(1);

		if (leftNode.getType() == EMatlabActionEntityType.VARIABLE) {
			String variableName = leftNode.getTokens().get(0).getText();
			// putIfAbsent keeps a type this operand already got as a variable node during the
			// child pass.
			astNodeDataTypes.putIfAbsent(leftNode, variableDataTypes.getOrDefault(variableName, "Unknown"));
		}
		if (rightNode.getType() == EMatlabActionEntityType.VARIABLE) {
			String variableName = rightNode.getTokens().get(0).getText();
			astNodeDataTypes.putIfAbsent(rightNode, variableDataTypes.getOrDefault(variableName, "Unknown"));
		}

		// A comparison always yields a boolean.
		astNodeDataTypes.put(astNode, "boolean");

	}

	/**
	 * Assign types to variables unknown types from a expression node.
	 */
	private void assignUnresolvedDataTypeFromNodeToVariable(MatlabActionAstNode fromNode,
			MatlabActionAstNode toVariable) {
		// We assume the new Token list contains only the variable reference,
		// especially no brackets.
		CCSMAssert.isTrue(EMatlabActionEntityType.VARIABLE == toVariable.getType(),
				"toVariable is no variable node!");

		String variableName = toVariable.getTokens().get(0).getText();
		// A type already recorded for the variable wins over the other operand's type; if neither
		// is known nothing is stored. With "x + 1" and x untyped, the literal is "double", so x
		// becomes "double".
		String dataType = variableDataTypes.getOrDefault(variableName,
				astNodeDataTypes.get(fromNode));
		if (dataType != null) {
			variableDataTypes.putIfAbsent(
					variableName,
					dataType);
			astNodeDataTypes.putIfAbsent(toVariable, dataType);
		}
	}

	/**
	 * Deduce the data type of the boolean expression. The type of the children
	 * of the operation is always boolean
	 */
	private void deduceBoolOperationTypes(MatlabActionAstNode astNode) {
		MatlabActionAstNode leftNode = astNode.getChildren().get(0);

		if (EMatlabActionEntityType.VARIABLE == leftNode.getType()) {
			String variableName = leftNode.getTokens().get(0).getText();
			astNodeDataTypes.putIfAbsent(leftNode, variableDataTypes.getOrDefault(variableName, "boolean"));
		} else {
			astNodeDataTypes.putIfAbsent(leftNode, "boolean");
		}
		// A single child occurs for unary boolean operations; the second child is typed only when
		// present.
		if (astNode.getChildren().size() > 1) {
			MatlabActionAstNode rightNode = astNode.getChildren().get(1);
			astNodeDataTypes.putIfAbsent(rightNode, "boolean");
		}
		astNodeDataTypes.put(astNode, "boolean");
	}

	private void deduceFunctionTypes(MatlabActionAstNode astNode) {
		// The cast and logical name sets share no entries, so at most one of these sets a type;
		// other function names stay untyped and read as "Unknown".
		deduceCastFunctionTypes(astNode);
		deduceLogicalFunctionTypes(astNode);

	}

	private void deduceCastFunctionTypes(MatlabActionAstNode astNode) {
		Set<String> castOperations = new HashSet<>(Arrays.asList("int8", "int16", "int32", "int64",
				"uint8", "uint16", "uint32", "uint64",
				"single", "double",
				"char",
				"fi"
				));

		String functionName = astNode.getTokens().get(0).getText();
		if (castOperations.contains(functionName)) {
			astNodeDataTypes.put(astNode, functionName);
		}
	}

	/**
	 * Logical functions for scalar inputs do only return boolean.
	 */
	private void deduceLogicalFunctionTypes(MatlabActionAstNode astNode) {
		Set<String> logicalOperations = new HashSet<>(Arrays.asList("xor", "all", "any", "and", "or", "not",
				"islogical",
				"logical", "find"
				, "true", "false"
		));


		String functionName = astNode.getTokens().get(0).getText();
		if (logicalOperations.contains(functionName)) {
			astNodeDataTypes.put(astNode, "boolean");
		}
	}

}
