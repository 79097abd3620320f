/*
 * Reports naming-rule violations for Inport and Outport blocks in a Simulink model. execute walks
 * all blocks depth-first and skips every other block type. It hands each port name to
 * SimulinkNameChecker and turns each returned failure kind into a separate finding through
 * createFindingFromNameCheckType. One block can therefore yield several findings, one per failed
 * rule.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.text.MessageFormat;
import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Implements jc_0211.
 */
@Check(name = "Restriction for inport and outport names", description = "Implements MAAB jc_0211.\n\n"
		+ "In order to improve readability, maintain integrity of Simulink model & code, and also avoid unexpected "
		+ "issues, names of inport and outport blocks should consist of single-byte alphanumeric characters (a-z, A-Z, 0-9) "
		+ "and single-byte underscores (_)\n\nFor further description (copyrighted), please visit the [MAAB website]"
		+ "(https://mathworks.com/help/simulink/mdl_gd/maab/jc_0211usablecharactersforinportblocksandoutportblocks"
		+ ".html).", languages = { ELanguage.SIMULINK })
@RulesetMaab2019b(EMaab2019bRule.JC_0211)
public class SimulinkBlockInOutPortNamesCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			String blockType = block.getType();
			// Type comparison is exact and case-sensitive, so only these two type strings get past
			// this point.
			if (!(blockType.equals("Inport") || blockType.equals("Outport"))) {
				continue;
			}

			String blockName = block.getName();
			// An empty list means the name passed every rule, and no finding is created for this
			// block.
			List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(blockName);
			// Findings are created in the order the checker returns the failure kinds.
			for (ESimulinkNameCheckType failedCheck : failedChecks) {
				createFindingFromNameCheckType(blockName, blockType, failedCheck);
			}
		}
	}

	private void createFindingFromNameCheckType(String blockName, String blockType,
			ESimulinkNameCheckType failedCheckType) throws CheckException {
		// MessageFormat fills {0} with the type, {1} with the name and {2} with the rule text; for
		// example, type Inport, name 2in and NAME_STARTS_WITH_NUMBER give "Inport block 2in should
		// not start with a digit".
		String findingMessageFormat = "{0} block {1} {2}";
		switch (failedCheckType) {
		case ALPHANUMERIC_CHARACTER_USAGE:
			createFinding(MessageFormat.format(findingMessageFormat, blockType, blockName, 
					"should contain only letters, digits and underscores"));
			break;
		case NAME_STARTS_WITH_NUMBER:
			createFinding(MessageFormat.format(findingMessageFormat, blockType, blockName, "should not start with a digit"));
			break;
		case CONSECUTIVE_UNDERSCORES_USAGE:
			createFinding(MessageFormat.format(findingMessageFormat, blockType, blockName, 
					"should not have consecutive underscores"));
			break;
		case NAME_STARTS_WITH_UNDERSCORE:
			createFinding(MessageFormat.format(findingMessageFormat, blockType, blockName, 
					"should not start with an underscore"));
			break;
		case NAME_ENDS_WITH_UNDERSCORE:
			createFinding(MessageFormat.format(findingMessageFormat, blockType, blockName, 
					"should not end with an underscore"));
			break;
		// A failure kind without a case above produces no finding.
		default:
			break;
		}
	}
}
