/*
 * Looks at each Stateflow chart that uses the C action language, tokenizes each node's labelString
 * and each transition label as C++, and asks CppLanguageFeatureParser whether any of them uses the
 * address-of operator. A chart with at least one such use gets a single finding on its Stateflow
 * block. Models without a Stateflow machine produce no findings.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;

import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Implementation for MAAB jm_0011. */
@Check(name = "Stateflow Pointer Usage", description = "Implements MAAB jm_0011.\n\nStateflow diagrams should not use pointer variables.\n\n"
		+ "For further description (copyrighted), please visit the [MAAB website]"
		+ "(https://mathworks.com/help/releases/R2019b/slcheck/ref/japan-mbd-automotive-advisory-board-checks.html#jm_0011).", languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.JM_0011)
public class SimulinkStateflowPointerCheck extends CheckImplementationBase {

	/** Finding message */
	private static final String FINDING_MESSAGE = "Use of pointer in Stateflow diagram";

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();

		// A null machine means the model has no Stateflow content, so there is nothing to scan.
		StateflowMachine machine = model.getStateflowMachine();
		if (machine == null) {
			return;
		}

		for (StateflowChart chart : machine.getCharts()) {
			// Only C-action-language charts are scanned, since labels are tokenized with the C++
			// scanner.
			if (!SimulinkUtils.hasActionLanguageC(chart)) {
				continue;
			}

			// anyMatch stops at the first hit, so a chart gets one finding however many pointer
			// uses it has.
			boolean pointerInNodes = chart.getNodes().stream()
					.anyMatch(node -> usesAddressOfOperator(node.getParameter("labelString")));
			// Transition labels come from getLabel, while node labels are read through the
			// labelString parameter.
			boolean pointerInTransition = SimulinkUtils.getAllTransitions(chart).stream()
					.anyMatch(transition -> usesAddressOfOperator(transition.getLabel()));

			if (pointerInNodes || pointerInTransition) {
				// The finding is anchored on the block that hosts the chart.
				context.createFindingForSimulinkBlock(FINDING_MESSAGE, chart.getStateflowBlock(), null);
			}
		}

	}

	/**
	 * Returns true if the given C fragment uses the address of operator (x = &y),
	 * false otherwise.
	 */
	private static boolean usesAddressOfOperator(String cFragment) {
		// Unlabeled nodes and transitions have no code.
		if (cFragment == null) {
			return false;
		}
		// The decision rests entirely on the C++ token stream, so a label the scanner splits
		// differently changes the result.
		List<IToken> tokens = ScannerUtils.getTokens(cFragment, ELanguage.CPP);
		return CppLanguageFeatureParser.containsAddressOfUsage(tokens);
	}

}
