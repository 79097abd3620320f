/*
 * Reports naming problems on subsystem blocks of the Simulink model. execute walks every block
 * returned by listBlocksDepthFirst and keeps only those whose type or source type is SubSystem.
 * For each kept block it runs two independent passes: SimulinkNameChecker.checkName returns the
 * failed rule types, each mapped to a fixed message, and getNameType classifies the name against
 * reserved names. Findings are attached to the block with no recommended action.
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
 * Checks if usable characters are used for subsystem names
 */
@Check(name = "Check Subsystem names",
	   description = "Implements MAAB jc_0201.\n\n"+
			"The name of a Subsystem block name needs to fulfill specific requirements:\n\n" +
			"Should contain only letters, digits and underscores.\n" +
			"They should not..\n" +
			"* start with a digit\n" +
			"* start with an underscore\n" +
			"* end with an underscore\n" +
			"* have more than one consecutive underscores\n" +
			"* be a restricted keyword or MATLAB function name\n\n" +
			"For further description (copyrighted), please visit the [MAAB website](https://mathworks.com/help/simulink/mdl_gd/maab/jc_0201usablecharactersforsubsystemnames.html).",
	   languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.JC_0201)
public class SimulinkDiscouragedCharactersInSubsystemNamesCheck extends CheckImplementationBase {

	/**
	 * Fixed messages, one per rule type that checkName can report, attached to the offending
	 * subsystem block.
	 */
	private static final String FINDING_MESSAGE_INVALID_CHARACTERS =
			"Subsystem name should contain only letters, digits, and underscores";

	private static final String FINDING_MESSAGE_STARTS_WITH_DIGIT =
			"Subsystem name starts with a digit";

	private static final String FINDING_MESSAGE_STARTS_WITH_UNDERSCORE =
			"Subsystem name starts with an underscore";

	private static final String FINDING_MESSAGE_ENDS_WITH_UNDERSCORE =
			"Subsystem name ends with an underscore";

	private static final String FINDING_MESSAGE_CONTAINS_CONSECUTIVE_UNDERSCORES =
			"Subsystem name contains consecutive underscores";

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();

		// Every block is visited in the order listBlocksDepthFirst returns, and the filter below
		// picks out the subsystems.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {

			// A block qualifies when either its type or its source type equals SubSystem. For
			// example, a block whose type is something else but whose source type is SubSystem is
			// still checked; a block matching neither is skipped before any name check.
			if (!"SubSystem".equals(block.getType()) && !"SubSystem".equals(block.getSourceType())) { 
				continue;
			}
			
			// Both checks run for each qualifying block, so one block can receive findings from
			// both the character rules and the reserved-name check.
			checkIfNameIsValid(block);
			checkIfNameIsReserved(block);
		}
	}

	/**
	 * Checks whether a subsystem name is valid
	 */
	private void checkIfNameIsValid(SimulinkBlock block) {
		// One finding is created per entry in the failed-check list; a name that passes all rules
		// yields an empty list and no findings.
		List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(block.getName());
		for (ESimulinkNameCheckType failedCheckType : failedChecks) {
			createFindingFromNameCheckType(block, failedCheckType);
		}
	}

	/**
	 * Based on the failed check type, creates a finding specific to the error
	 */
	private void createFindingFromNameCheckType(SimulinkBlock block, ESimulinkNameCheckType failedCheckType) {
		// Maps each rule type to its message; rule types without a case fall to default and
		// produce nothing.
		switch (failedCheckType) {
		case ALPHANUMERIC_CHARACTER_USAGE:
			context.createFindingForSimulinkBlock(FINDING_MESSAGE_INVALID_CHARACTERS, block, null);
			break;
		case NAME_STARTS_WITH_NUMBER:
			context.createFindingForSimulinkBlock(FINDING_MESSAGE_STARTS_WITH_DIGIT, block, null);
			break;
		case CONSECUTIVE_UNDERSCORES_USAGE:
			context.createFindingForSimulinkBlock(FINDING_MESSAGE_CONTAINS_CONSECUTIVE_UNDERSCORES, block, null);
			break;
		case NAME_STARTS_WITH_UNDERSCORE:
			context.createFindingForSimulinkBlock(FINDING_MESSAGE_STARTS_WITH_UNDERSCORE, block, null);
			break;
		case NAME_ENDS_WITH_UNDERSCORE:
			context.createFindingForSimulinkBlock(FINDING_MESSAGE_ENDS_WITH_UNDERSCORE, block, null);
			break;
		default:
			break;
		}

	}

	/**
	 * Checks whether a subsystem name is reserved. 
	 */
	private void checkIfNameIsReserved(SimulinkBlock block) {
		ESimulinkReservedNameType nameType = SimulinkNameChecker.getNameType(block.getName());
		
		// Anything other than NON_RESERVED_NAME is reported, and the enum constant's getName fills
		// in what the name conflicts with.
		if (ESimulinkReservedNameType.NON_RESERVED_NAME != nameType) {
			// The block's own name is embedded in the message text; the null argument means no
			// recommended action is attached.
			context.createFindingForSimulinkBlock("Subsystem name " + block.getName() + " conflicts with " + nameType.getName(), block, null);
		}
	}
}
