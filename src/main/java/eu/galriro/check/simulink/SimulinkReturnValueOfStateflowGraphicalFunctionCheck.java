/*
 * Finds graphical functions inside Stateflow subsystem blocks and reports each return variable
 * that is assigned in more than one transition of its function. A graphical function is a
 * FUNC_STATE chart node with at least one connective junction among its sub-nodes. Its return
 * variables come from the text before `=` in its signature label. Assignments are counted over the
 * incoming transitions of the function's sub-nodes, using the text inside `{...}` in each
 * transition label. Parsing is purely string-based: the bracketed list or single name before the
 * first `=` is taken as what is assigned.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Implementation for MAAB jc_0511. */
@Check(name = "Set return value from a graphical function in only one transition", description = "Implements MAAB jc_0511.\n\nA return value from a graphical function should be set in only one place in the function.\n\n"
		+ "For further description (copyrighted), please visit the [MAAB website]"
		+ "(https://mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/jc_0511settingthereturnvaluefromagraphicalfunction.html).", languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.JC_0511)
public class SimulinkReturnValueOfStateflowGraphicalFunctionCheck extends CheckImplementationBase {

	/**
	 * Attached to every finding this check creates.
	 */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Set the value in only one transition in the graphical function.");

	/**
	 * Greedy and without DOTALL, so on each line it spans from the first `{` to the last `}`; in
	 * `[c]{y = 1;}` group 1 is `y = 1;`.
	 */
	private static final Pattern ACTION_PATTERN = Pattern.compile("\\{(.*)\\}");

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// Both the "SubSystem" type and the StateflowBlock class are required before the
			// block's chart is examined.
			if (block.getType().equals("SubSystem") && block instanceof StateflowBlock) {
				checkGraphicalFunctionsInStateflowBlock((StateflowBlock) block);
			}
		}
	}

	/** Check for graphical functions that assign its return value multiple times. */
	private void checkGraphicalFunctionsInStateflowBlock(StateflowBlock block) {
		// Findings are per return variable per function, all anchored on the same Stateflow block,
		// so two functions that both double-assign give two findings on one block.
		List<StateflowState> graphicalFunctions = extractGraphicalFunctions(block);
		for (StateflowState graphicalFunction : graphicalFunctions) {
			CounterSet<String> returnVarAssignments = countReturnVarAssignments(graphicalFunction);
			for (String returnVar : returnVarAssignments.getKeys()) {
				// A count of 1 is the allowed single assignment.
				if (returnVarAssignments.getValue(returnVar) <= 1) {
					continue;
				}
				context.createFindingForSimulinkBlock("Return value " + MarkupUtils.formatAsSourceCode(returnVar)
						+ " of graphical function in stateflow block is assigned multiple times", block,
						RECOMMENDED_ACTION);
			}
		}
	}

	/** Counts how often each return variable is assigned in the graphical
	 * function and returns a counter set of all return variables which at least
	 * are assigned once. */
	private static CounterSet<String> countReturnVarAssignments(StateflowState graphicalFunction) {
		// For a signature `[a, b] = f(x)` this yields {a, b}, and for `y = g(u)` it yields {y}. A
		// signature without `=` yields an empty set, so nothing is counted for that function.
		String signature = graphicalFunction.getParameter("labelString");
		Set<String> returnVariables = extractReturnVariablesFromSignature(signature);

		CounterSet<String> returnVarAssignments = new CounterSet<>();
		// Each transition is reached once, through the node it enters. Because labels are parsed
		// into a set, the same variable assigned twice in one label adds only 1 to its count.
		for (StateflowNodeBase subNode : graphicalFunction.getNodes()) {
			for (StateflowTransition transition : subNode.getInTransitions()) {
				String transitionLabel = transition.getParameter("labelString");
				for (String varAssignedInNode : extractAssignedVariablesFromLabel(transitionLabel)) {
					if (!returnVariables.contains(varAssignedInNode)) {
						continue;
					}
					returnVarAssignments.inc(varAssignedInNode);
				}
			}
		}
		return returnVarAssignments;
	}

	/** Extracts variables that are assigned inside of a label string and returns
	 * them as a set. */
	private static Set<String> extractAssignedVariablesFromLabel(String labelString) {
		// Transitions without a label contribute nothing.
		if (labelString == null) {
			return Collections.emptySet();
		}
		Set<String> assignedVariables = new HashSet<>();
		Matcher actionPatternMatcher = ACTION_PATTERN.matcher(labelString);

		// Every brace group found adds its assigned name, so a label with brace groups on separate
		// lines can contribute several variables.
		while (actionPatternMatcher.find()) {
			String action = actionPatternMatcher.group(1);
			assignedVariables.addAll(extractAssignedVariableNames(action));
		}
		return assignedVariables;
	}

	/** Extracts return variables from the signature of the graphical function and
	 * returns them as a set. */
	private static Set<String> extractReturnVariablesFromSignature(String signature) {
		if (signature == null) {
			return Collections.emptySet();
		}

		// Trimming first lets a signature with leading whitespace still be recognised as a
		// bracketed list by the `[` test below.
		signature = signature.trim();
		return extractAssignedVariableNames(signature);
	}

	/** Extracts assigned variables inside of a string that represents a statement
	 * or a signature and returns them inside of a set. */
	private static Set<String> extractAssignedVariableNames(String statement) {
		// Only the text before the first `=` is examined, so `{a = 1; b = 2;}` yields just "a".
		int returnVarEnd = statement.indexOf("=");

		if (returnVarEnd == -1) {
			return Collections.emptySet();
		}
		statement = statement.substring(0, returnVarEnd);

		// Example: "[a, b] " becomes "a, b", which splits into "a" and " b" and trims to {a, b}.
		// Without a closing `]` nothing is returned.
		if (statement.startsWith("[")) {
			int returnVarsEnd = statement.indexOf("]");
			if (returnVarsEnd == -1) {
				return Collections.emptySet();
			}
			String[] returnVars = statement.substring(1, returnVarsEnd).split(",");
			for (int i = 0; i < returnVars.length; i++) {
				returnVars[i] = returnVars[i].trim();
			}
			return CollectionUtils.asHashSet(returnVars);
		} else {
			// The statement has already been cut at the `=`, so this substring is the whole
			// statement; "y " trims to "y".
			return Collections.singleton(statement.substring(0, returnVarEnd).trim());
		}
	}

	/**
	 * Only nodes returned by the chart's getNodes are examined. A node qualifies only if its
	 * "type" parameter is FUNC_STATE, it is a StateflowState, and at least one of its sub-nodes
	 * has type CONNECTIVE_JUNCTION, so a function with no junction is never checked.
	 */
	private static List<StateflowState> extractGraphicalFunctions(StateflowBlock stateflowBlock) {
		List<StateflowState> graphicalFunctions = new ArrayList<>();
		UnmodifiableSet<StateflowNodeBase> nodes = stateflowBlock.getChart().getNodes();
		for (StateflowNodeBase node : nodes) {

			if (!node.getParameter("type").equals("FUNC_STATE")) {
				continue;
			}

			if (!(node instanceof StateflowState)) {
				continue;
			}
			UnmodifiableSet<StateflowNodeBase> subNodes = ((StateflowState) node).getNodes();
			if (!subNodes.isEmpty()
					&& subNodes.stream().anyMatch(n -> n.getParameter("type").equals("CONNECTIVE_JUNCTION"))) {
				graphicalFunctions.add((StateflowState) node);
			}
		}
		return graphicalFunctions;
	}

}
