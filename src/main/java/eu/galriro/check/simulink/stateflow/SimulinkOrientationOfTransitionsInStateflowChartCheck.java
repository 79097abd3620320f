package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.datahandler.TransitionLayoutData;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowJunction;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Implementation of the MAAB rule <a href=
 * "https://www.mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/db_0132transitionsinflowcharts.html">db_0132</a>.
 */
@Check(id = "cqse.maab.db_0132", description = """
		Implements MAAB db_0132.

		There are several rules which shall apply to transitions in Stateflow charts:
		 * Transitions with conditions shall be drawn horizontally
		* Transitions with condition actions shall be drawn vertically
		* Transitions shall not have condition expressions and condition actions at the same time
		 
		* Transitions actions shall not be used in Stateflow charts
		* Junctions, except for the last one of Stateflow diagrams, shall have an outgoing unconditional transition

		For further description (copyrighted), please visit the [MAAB website](https://www.mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/db_0132transitionsinflowcharts.html).""", languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.DB_0132)
public class SimulinkOrientationOfTransitionsInStateflowChartCheck extends CheckImplementationBase {

	/** Finding message shown when a junction has no unconditional transitions */
	private static final String JUNCTION_WITHOUT_UNCONDITIONAL_TRANSITION_FINDING_MESSAGE = "Junction without outgoing unconditional transition";

	/** Recommended action shown when a junction has no unconditional transitions */
	private static final String JUNCTION_WITHOUT_UNCONDITIONAL_TRANSITION_RECOMMENDED_ACTION = "Add a default outgoing unconditional transition";

	/** Finding message shown when a conditional transition is not horizontal */
	private static final String NON_HORIZONTAL_TRANSITION_WITH_CONDITION_FINDING_MESSAGE = "Conditional transition shall be drawn horizontally";

	/** Recommended action shown when a conditional transition is not horizontal */
	private static final String NON_HORIZONTAL_TRANSITION_WITH_CONDITION_RECOMMENDED_ACTION = "Draw conditional transition on horizontal parts of the flow chart";

	/** Finding message shown when a conditional action transition is not vertical */
	private static final String NON_VERTICAL_TRANSITION_WITH_CONDITION_ACTION_FINDING_MESSAGE = "Transition with condition actions shall be drawn vertically";

	/** Recommended action shown when a conditional action transition is not vertical */
	private static final String NON_VERTICAL_TRANSITION_WITH_CONDITION_ACTION_RECOMMENDED_ACTION = "Draw transactions with conditions on vertical parts of the flow chart";

	/** Finding message shown when a transition uses both an action and a condition */
	private static final String TRANSITION_WITH_CONDITION_EXPRESSION_AND_ACTION_FINDING_MESSAGE = "Transition shall not use condition expressions and conditions actions at the same time";

	/** Recommended action shown when a transition uses both an action and a condition */
	private static final String TRANSITION_WITH_CONDITION_EXPRESSION_AND_ACTION_RECOMMENDED_ACTION = "Separate the condition expressions and conditions actions";

	/** Finding message shown when a transition has an action */
	private static final String TRANSITION_WITH_ACTION_FINDING_MESSAGE = "Transition with actions in Stateflow chart";

	/** Recommended action shown when a transition has an action */
	private static final String TRANSITION_WITH_ACTION_RECOMMENDED_ACTION = "Remove the action of the transition";

	@Override
	public void execute() throws CheckException {
		Optional<SimulinkModel> optionalSimulinkModel = context.getSimulinkModelForModelFile();
		if (optionalSimulinkModel.isEmpty()) {
			return;
		}

		// Models without a Stateflow machine yield no findings.
		StateflowMachine machine = optionalSimulinkModel.get().getStateflowMachine();
		if (machine == null) {
			return;
		}

		for (StateflowChart chart : machine.getCharts()) {
			// Junctions are searched from the chart's top-level nodes down through states.
			// Transitions come from one chart-wide set.
			checkJunctions(chart.getNodes());
			checkTransitions(StateflowUtils.getAllTransitionsAsSet(chart));
		}
	}

	/**
	 * Adds a finding to each junction among the given nodes (descending into
	 * states) that doesn't have an unconditional transition.
	 */
	private void checkJunctions(Set<StateflowNodeBase> nodes) {
		for (StateflowNodeBase node : nodes) {
			// Only states are descended into. A junction that fails the test is reported but not
			// searched further.
			if (node instanceof StateflowJunction
					&& !hasUnconditionalTransition((StateflowJunction) node)) {
				context.createFindingForStateflowNode(JUNCTION_WITHOUT_UNCONDITIONAL_TRANSITION_FINDING_MESSAGE, node,
						FindingPropertyList.singleton("Recommended Action",
								JUNCTION_WITHOUT_UNCONDITIONAL_TRANSITION_RECOMMENDED_ACTION));

			} else if (node instanceof StateflowState) {
				checkJunctions(((StateflowState) node).getNodes());
			}
		}
	}

	/**
	 * Returns true if given junction has at least one unconditional out
	 * transition or no out transitions at all.
	 */
	private static boolean hasUnconditionalTransition(StateflowJunction junction) {
		// A junction with no outgoing transitions counts as fulfilled; this exempts the final
		// junction of a flow. Otherwise at least one outgoing label must lack '['. For example,
		// two outgoing transitions both labelled with '[' give a finding.
		if (!junction.getOutTransitions().isEmpty()) {
			return !junction.getOutTransitions().stream().allMatch(SimulinkOrientationOfTransitionsInStateflowChartCheck::hasCondition);
		}
		return true;
	}

	/**
	 * If the given transition uses a condition action, we create a fitting
	 * finding. The conditional action is tested whether their positioning is
	 * valid: It has to be vertical for condition actions and horizontal for
	 * simple conditions. If the transition uses both cases simultaneously a
	 * finding will be created. Some of the findings will not be reported, for
	 * example this rule expects loops to be horizontal. Transitions using an
	 * action will receive a general finding, independent from being vertical or
	 * not.
	 */
	private void checkTransitions(Set<StateflowTransition> transitions) {
		for (StateflowTransition transition : transitions) {
			Map<String, String> findingMessagesForTransition = new HashMap<>();

			boolean hasCondition = hasCondition(transition);
			boolean hasConditionAction = hasConditionAction(transition);

			// A transition with both a condition and a condition action gets only the combined
			// finding. Its orientation is not checked.
			if (hasCondition && hasConditionAction) {
				findingMessagesForTransition.put(TRANSITION_WITH_CONDITION_EXPRESSION_AND_ACTION_FINDING_MESSAGE,
						TRANSITION_WITH_CONDITION_EXPRESSION_AND_ACTION_RECOMMENDED_ACTION);
			} else {
				boolean hasViolation = false;
				TransitionLayoutData transitionLayoutData = transition.obtainLayoutData();
				if (hasCondition) {
					hasViolation = checkTransitionWithCondition(transitionLayoutData, findingMessagesForTransition);
				} else if (hasConditionAction) {
					hasViolation = checkTransitionWithConditionAction(transitionLayoutData,
							findingMessagesForTransition);
				}

				if (hasViolation) {
					// Orientation findings are dropped when the source lies inside a loop, since
					// loops are expected to be horizontal. Here the map holds only the orientation
					// finding, so clearing it removes nothing else.
					if (StateflowUtils.isInsideLoop(transition.getSrc())) {
						findingMessagesForTransition.clear();
					}
				}

			}

			// This check must stay after the loop exemption so that the action finding is never
			// cleared. It applies regardless of orientation.
			if (hasTransitionAction(transition)) {
				findingMessagesForTransition.put(TRANSITION_WITH_ACTION_FINDING_MESSAGE,
						TRANSITION_WITH_ACTION_RECOMMENDED_ACTION);
			}

			// The map is keyed by message, so each message is reported at most once per
			// transition.
			for (Map.Entry<String, String> entry : findingMessagesForTransition.entrySet()) {
				context.createFindingForStateflowTransition(entry.getKey(), transition,
						FindingPropertyList.singleton("Recommended Action", entry.getValue()));
			}
		}
	}

	/**
	 * Returns whether given transition has a condition.
	 */
	private static boolean hasCondition(StateflowTransition transition) {
		String label = transition.getLabel();
		// Any '[' anywhere in the label counts as a condition. A null label has none.
		return label != null && label.contains("[");
	}

	/**
	 * Returns whether given transition has a condition action.
	 */
	private static boolean hasConditionAction(StateflowTransition transition) {
		return hasAction(transition, true);
	}

	/**
	 * Tests the given transition if it is horizontal. In case it is not the
	 * required recommended action will be added to the transition in the given
	 * finding message map.
	 * @return true if test failed, thus the given map was changed, false
	 *         otherwise.
	 */
	private static boolean checkTransitionWithCondition(TransitionLayoutData transitionLayoutData,
			Map<String, String> findingMessagesForTransition) {
		return addFindingMessageOnUnfulfilledCondition(transitionLayoutData, findingMessagesForTransition,
				StateflowUtils::isHorizontalTransition, NON_HORIZONTAL_TRANSITION_WITH_CONDITION_FINDING_MESSAGE,
				NON_HORIZONTAL_TRANSITION_WITH_CONDITION_RECOMMENDED_ACTION);
	}

	/**
	 * Tests the given transition if it is vertical. In case it is not the
	 * required recommended action will be added to the transition in the given
	 * finding message map.
	 * @return true if test failed, thus the given map was changed, false
	 *         otherwise.
	 */
	private static boolean checkTransitionWithConditionAction(TransitionLayoutData transitionLayoutData,
			Map<String, String> findingMessagesForTransition) {
		return addFindingMessageOnUnfulfilledCondition(transitionLayoutData, findingMessagesForTransition,
				StateflowUtils::isVerticalTransition, NON_VERTICAL_TRANSITION_WITH_CONDITION_ACTION_FINDING_MESSAGE,
				NON_VERTICAL_TRANSITION_WITH_CONDITION_ACTION_RECOMMENDED_ACTION);
	}

	/**
	 * This method adds a finding message if the transition does not fulfill
	 * the given condition.
	 * @return true iff condition was unfulfilled and findingMessage added.
	 */
	private static boolean addFindingMessageOnUnfulfilledCondition(TransitionLayoutData transitionLayoutData,
			Map<String, String> findingMessages, Predicate<TransitionLayoutData> condition,
			String findingMessage, String recommendedAction) {
		// The returned flag tells the caller a violation was recorded, which drives the loop
		// exemption.
		if (!condition.test(transitionLayoutData)) {
			findingMessages.put(findingMessage, recommendedAction);
			return true;
		}
		return false;
	}

	/**
	 * Returns whether given transition has an action.
	 */
	private static boolean hasTransitionAction(StateflowTransition transition) {
		return hasAction(transition, false);
	}

	/**
	 * Returns whether given transition has an action. Specifying
	 * checkForConditionAction will only search for condition actions, not
	 * actions in general.
	 */
	private static boolean hasAction(StateflowTransition transition, boolean checkForConditionAction) {
		String label = transition.getLabel();
		// A brace directly preceded by '/' marks a transition action; a brace without it marks a
		// condition action. Condition actions test the first '{' and transition actions the last.
		// For example, "[a>0]{x=1;}" has '{' at index 5 after ']', so it is a condition action. In
		// "/{y=2;}" the '{' at index 1 follows '/', so it is a transition action.
		// "[c]{x=1;}/{y=2;}" is both.
		if (label != null && label.contains("{")) {
			int braceIndex;
			if (checkForConditionAction) {
				braceIndex = label.indexOf("{");
			} else {
				braceIndex = label.lastIndexOf("{");
			}
			boolean hasPrefixedSlash = hasPrefixedSlash(label, braceIndex);
			return   (checkForConditionAction && !hasPrefixedSlash) || (!checkForConditionAction && hasPrefixedSlash);

		}
		return false;
	}

	/**
	 * This method tests whether a character at given index has a '/' as
	 * predecessor.
	 */
	private static boolean hasPrefixedSlash(String transitionLabel, int characterIndex) {
		// Index 0 has no predecessor, and the guard keeps charAt from receiving -1. Only the
		// directly preceding character counts, so whitespace between '/' and '{' defeats the
		// match.
		return characterIndex > 0 && transitionLabel.charAt(characterIndex - 1) == '/';
	}
}
