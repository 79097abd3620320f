/*
 * Reports each Stateflow chart block whose chart does not have strong data typing with Simulink
 * I/O enabled. execute walks all blocks depth-first and keeps SubSystem blocks that are
 * StateflowBlock instances. It reads the disableImplicitCasting parameter from each one's chart.
 * Unless that value is exactly "1", it creates a finding on the block with the recommended action
 * attached.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Implements MAAB db_0122. */
@Check(name = "Use strong data typing with Simulink I/O in Stateflow Charts", description = "Implements "
		+ "MAAB db_0122.\n\nStateflow charts should be configured with the "
		+ "*Use Strong Data Typing with Simulink I/O* option enabled. You can see "
		+ "this option in the Model Explorer on non-empty Charts."
		+ "\n\nFor a further description (copyrighted), please visit the "
		+ "[MAAB website](https://mathworks.com/help/releases/R2019b/simulink"
		+ "/mdl_gd/maab/db_0122stateflowandsimulinkinterfacesignalsandparameters.html).", languages = {
				ELanguage.SIMULINK })
@RulesetMaab2019b(EMaab2019bRule.DB_0122)
public class SimulinkStrongTypingInChartsCheck extends CheckImplementationBase {

	/** A finding property describing the recommended action */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action", "Enable the *Use Strong Data Typing with "
					+ "Simulink I/O* option for this chart.");

	/** Name of the parameter specifying whether strong typing is enabled */
	private static final String STRONG_TYPING_OPTION_NAME = "disableImplicitCasting";

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// Both tests must pass: the block type must be "SubSystem" and the object must be a
			// StateflowBlock. The instanceof test is what makes the cast on the next line valid.
			if (!block.getType().equals("SubSystem") || !(block instanceof StateflowBlock)) {
				continue;
			}

			StateflowChart chart = ((StateflowBlock) block).getChart();
			String strongTypingOptionValue = chart
					.getParameter(STRONG_TYPING_OPTION_NAME);

			// "1" is the only accepted value. A missing parameter (null), "0" or any other text
			// yields a finding. Calling equals on the literal keeps a null value from throwing.
			if (!"1".equals(strongTypingOptionValue)) {
				context.createFindingForSimulinkBlock(
						"Stateflow chart without strong data typing", block,
						RECOMMENDED_ACTION);
			}
		}
	}
}
