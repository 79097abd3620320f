/*
 * Applies the shared block-naming rules to Simulink blocks other than ports and subsystems.
 * execute walks all blocks depth-first and skips Inport, Outport and subsystem blocks. It runs
 * SimulinkNameChecker on each remaining name and creates one finding per failed rule through
 * createFindingFromNameCheckType.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Implements jc_0231.
 */
@Check(name = "Restriction for block names", description = "Implements MAAB jc_0231.\n\n"
		+ "In order to improve readability, maintain integrity of Simulink model & code, and also avoid unexpected "
		+ "issues, names of blocks should consist of single-byte alphanumeric characters (a-z, A-Z, 0-9) and single-byte "
		+ "underscores (_)\n\nFor further description (copyrighted), please visit the [MAAB website]"
		+ "(https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mathworks.jmaab."
		+ "jc_0231).", languages = { ELanguage.SIMULINK })
@RulesetMaab2019b(EMaab2019bRule.JC_0231)
public class SimulinkBlockNamesCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			String blockType = block.getType();
			// Inport and Outport names are checked by SimulinkBlockInOutPortNamesCheck instead. A
			// block counts as a subsystem by its own type or by its source type, so a block whose
			// source type is SubSystem is skipped even when its type differs.
			if (blockType.equals("Inport") || blockType.equals("Outport") || ("SubSystem".equals(blockType))
					|| ("SubSystem".equals(block.getSourceType()))) {
				continue;
			}

			String blockName = block.getName();
			// Each element of the returned list produces one finding, and an empty list produces
			// none.
			List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(blockName);
			for (ESimulinkNameCheckType failedCheck : failedChecks) {
				createFindingFromNameCheckType(blockName, failedCheck);
			}
		}
	}

	private void createFindingFromNameCheckType(String blockName, ESimulinkNameCheckType failedCheckType)
			throws CheckException {
		// Messages are built by concatenation; for example, name x__y with
		// CONSECUTIVE_UNDERSCORES_USAGE yields "Block x__y should not have consecutive
		// underscores".
		switch (failedCheckType) {
		case ALPHANUMERIC_CHARACTER_USAGE:
			createFinding("Block " + blockName + " should contain only letters, digits and underscores");
			break;
		case NAME_STARTS_WITH_NUMBER:
			createFinding("Block " + blockName + " should not start with a digit");
			break;
		case CONSECUTIVE_UNDERSCORES_USAGE:
			createFinding("Block " + blockName + " should not have consecutive underscores");
			break;
		case NAME_STARTS_WITH_UNDERSCORE:
			createFinding("Block " + blockName + " should not start with an underscore");
			break;
		case NAME_ENDS_WITH_UNDERSCORE:
			createFinding("Block " + blockName + " should not end with an underscore");
			break;
		// A failure kind without a case above produces no finding.
		default:
			break;
		}
	}
}
