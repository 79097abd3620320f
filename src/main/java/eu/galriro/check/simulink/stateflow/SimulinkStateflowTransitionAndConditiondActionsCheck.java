package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.UnmodifiableIterator;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Implements the MAAB rule JC_0753.
 * <p>
 * For more information on this rule, see the
 * <a href="https://mathworks.com/help/releases/R2020b/simulink/mdl_gd/maab/jc_0753conditionactionsandtransitionactionsinstateflow.html">
 * MAAB rule documentation.</a>
 * </p>
 * 
 */
@Check(id = "cqse.jmaab.jc_0753", description = "Implements MAAB JC_0753.\n" + "\n"
		+ "This rule includes two sub IDs. Configuration can be done in the analysis profile.\n" + "\n"
		+ "Sub ID a1: No transition actions shall be used in Stateflow charts.\n" + "\n"
		+ "Sub ID a2: There shall either be transition actions or conditions actions within a Stateflow chart.\n"
		+ "\n" + "For further description (copyrighted), please visit the [MAAB website]("
		+ "https://mathworks.com/help/releases/R2020b/simulink/mdl_gd/maab/jc_0753conditionactionsandtransitionactionsinstateflow.html"
		+ ").", languages = { ELanguage.SIMULINK })
@RulesetMaab2019b(EMaab2019bRule.JC_0753)
public class SimulinkStateflowTransitionAndConditiondActionsCheck extends CheckImplementationBase {

	/**
	 * If false, transition actions are forbidden (sub ID a1). If true, transition
	 * and condition actions must not be mixed within a chart (sub ID a2).
	 */
	@CheckOption(name = "Allow transition actions", description = "Refers to MAAB rule JC_0753. If not checked, no transition "
			+ "actions are allowed in Stateflow charts (sub ID a1). If checked either only transition actions or"
			+ "only conditions actions are allowed within a Stateflow chart (sub ID a2).")
	public boolean allowTransitionActions = false;

	private static final String FINDING_MESSAGE_A1 = "Use of a transition action in a Stateflow transition";
	private static final String FINDING_MESSAGE_A2 = "Mixed usage of transition and condition actions in a Stateflow chart";
	private static final FindingPropertyList RECOMMENDED_ACTION_A1 = FindingPropertyList.singleton("Recommended Action",
			"Remove all transition actions from the Stateflow chart.");
	private static final String RECOMMENDED_ACTION_A2 = "Do not mix condition and transition actions within a Stateflow chart. Use either only condition actions or only transition actions.";

	/** {@inheritDoc} */
	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkModelForModelFile().orElse(null);
		// Models without a Stateflow machine have no charts, so they produce no findings.
		if (model == null || model.getStateflowMachine() == null) {
			return;
		}

		model.getStateflowMachine().getCharts().forEach(this::checkChart);
	}

	/**
	 * Extracts the transitions of the chart and calls
	 * {@link #checkSubIdA1(Set)}/{@link #checkSubIdA2(Set, StateflowChart)} with
	 * those. Additionally, this method recursively checks all children of a
	 * given chart.
	 * 
	 * @param chart
	 *            The chart to be checked.
	 */
	private void checkChart(StateflowChart chart) {
		Set<StateflowTransition> transitions = StateflowUtils.getAllTransitionsAsSet(chart);
		// The option picks exactly one sub ID for every chart. The two sub IDs never run together.
		if (!allowTransitionActions) {
			checkSubIdA1(transitions);
		} else {
			checkSubIdA2(transitions, chart);
		}

		// Charts nested inside states are checked as charts of their own, so sub ID a2 judges each
		// nested chart separately from its parent.
		UnmodifiableIterator<StateflowNodeBase> iterator = chart.getNodes().iterator();
		while (iterator.hasNext()) {
			StateflowNodeBase node = iterator.next();
			if (node instanceof StateflowState) {
				((StateflowState) node).getCharts().forEach(this::checkChart);
			}
		}
	}

	/**
	 * Sub ID a1: No transition actions shall be used in Stateflow charts.
	 * Creates a finding for each transition using a transition action.
	 */
	private void checkSubIdA1(Set<StateflowTransition> transitions) {
		for (StateflowTransition transition : transitions) {
			if (hasTransitionAction(transition)) {
				context.buildFinding(FINDING_MESSAGE_A1, buildLocation().forStateflowTransition(transition))
						.addFindingProperties(RECOMMENDED_ACTION_A1).createAndStore();
			}
		}

	}

	/**
	 * Sub ID a2: There shall either be transition actions or conditions actions
	 * within a Stateflow chart.
	 * 
	 * Creates a single finding for the chart (on the chart's block!), if the
	 * chart has transitions with both transition and condition actions.
	 */
	private void checkSubIdA2(Set<StateflowTransition> transitions, StateflowChart chart) {
		// An empty list means the chart uses at most one kind of action, so there is nothing to
		// report.
		List<String> filteredTransitions = filterTransitions(transitions);
		if (filteredTransitions.isEmpty()) {
			return;
		}

		// These properties are built per finding because they list this chart's labels. The fixed
		// sub ID a1 properties can stay a shared constant.
		FindingPropertyList findingPropertiesA2 = new FindingPropertyList();
		findingPropertiesA2.addProperty("Recommended Action", RECOMMENDED_ACTION_A2);
		findingPropertiesA2.addProperty("Transitions that violate the rule", String.join(", \n\n", filteredTransitions));

		// One finding per chart, placed on the chart's block rather than on any single transition.
		context.buildFinding(FINDING_MESSAGE_A2, buildLocation().forSimulinkBlock(chart.getStateflowBlock()))
				.addFindingProperties(findingPropertiesA2).createAndStore();
	}

	/**
	 * Further filters the set of Stateflow transitions of a chart for sub ID a2.
	 * Returns an empty list, if the chart either has no transitions with condition
	 * actions or no transitions with transition actions. Otherwise, it returns
	 * a <b>non</b> <code>Unmutable</code> list with the labels of the filtered
	 * Stateflow transitions.
	 * 
	 * This means that the caller of this method is responsible for checking if the
	 * returned list actually contains labels.
	 * 
	 * @param transitions
	 *            The transitions of the chart.
	 * @return The labels of the filtered transitions or an empty list.
	 */
	private static List<String> filterTransitions(Set<StateflowTransition> transitions) {
		// Condition-action labels come first in the result, then transition-action labels.
		// Transitions sharing a label collapse into one entry.
		List<String> filteredTransitions = transitions.stream() //
				.filter(SimulinkStateflowTransitionAndConditiondActionsCheck::hasConditionAction) //
				.map(StateflowTransition::getLabel) //
				.distinct() //
				.collect(Collectors.toList());
		if (filteredTransitions.isEmpty()) {
			// Without any condition action the chart cannot mix both kinds, so the second scan is
			// skipped.
			return Collections.emptyList();
		}

		List<String> transitionActionTransitions = transitions.stream() //
				.filter(SimulinkStateflowTransitionAndConditiondActionsCheck::hasTransitionAction) //
				.map(StateflowTransition::getLabel) //
				.distinct() //
				.collect(Collectors.toList());
		// List.addAll returns false only when nothing was added, so a chart whose transitions have
		// no transition action yields an empty list and no finding. Labels are deduplicated per
		// list only, so a label with both kinds of action appears twice.
		if (!filteredTransitions.addAll(transitionActionTransitions)) {
			return Collections.<String>emptyList();
		}
		return filteredTransitions;
	}

	/**
	 * A transition action in a Stateflow transition is modeled by "/{", where the
	 * "{" encloses the action. We split the label accordingly to detect the
	 * transition action.
	 * 
	 * @param transition
	 *            A transition of a Stateflow chart.
	 * @return true, if the transition uses a transition action, false otherwise.
	 */
	private static boolean hasTransitionAction(StateflowTransition transition) {
		String label = transition.getLabel();
		if (label == null) {
			return false;
		}

		// String.split drops trailing empty strings, so a label ending in "/{" splits to one part
		// and counts as no transition action. For example, "e/{x=1;}" splits into "e" and "x=1;}",
		// giving length 2, while "e/{" gives length 1.
		return transition.getLabel().split("/\\{").length > 1;

	}

	/**
	 * A condition action in a Stateflow transition is modeled by "]{" (optionally
	 * with an escaped line break between "]" and "{") or by a label starting with
	 * "{", where the "{" encloses the action. We split the label accordingly to
	 * detect the condition action.
	 * 
	 * @param transition
	 *            A transition of a Stateflow chart.
	 * @return true, if the transition uses a condition action, false otherwise.
	 */
	private static boolean hasConditionAction(StateflowTransition transition) {
		String label = transition.getLabel();
		if (label == null) {
			return false;
		}

		// The regex matches "]" and "{", optionally with a literal backslash-n between them. For
		// example, "[c]{y=1;}" splits into two parts. A label that starts with "{" has an action
		// but no condition, so it is caught by startsWith instead.
		return label.startsWith("{") || transition.getLabel().split("](\\\\n)?\\{").length > 1;
	}

}
