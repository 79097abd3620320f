/*
 * Reports naming problems on each line (signal or bus) that the Simulink model returns from
 * getContainedLines. For each line, execute runs two independent passes. The first asks
 * SimulinkNameChecker.checkName for a list of failed rule types and maps each one to a fixed
 * message. The second asks getNameType to classify the name against reserved names. Findings are
 * attached to the line itself with no recommended action, so one line can collect several
 * findings.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Checks if usable characters are used for signal and bus names in the model.
 */
@Check(name = "Check usable characters for signal names and bus names",
	   description = "Implements MAAB jc_0222.\n\n" +
			"The name of a signal or bus needs to fulfill specific requirements:\n\n" +
			"Should contain only letters, digits and underscores.\n" +
			"They should not..\n" +
			"* start with a digit\n" +
			"* start with an underscore\n" +
			"* end with an underscore\n" +
			"* be a restricted keyword or MATLAB function name\n" +
			"* have more than one consecutive underscore\n\n" +
			"For further description (copyrighted), please visit the [MAAB website](https://mathworks.com/help/releases/R2019a/slcheck/ref/japan-mbd-automotive-advisory-board-checks.html#jc_0222).",
	   languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.JC_0222)
public class SimulinkDiscouragedCharactersInSignalAndBusNamesCheck extends CheckImplementationBase {

	/**
	 * Fixed messages, one per rule type that checkName can report; each is used once for each
	 * matching entry in a line's failed-check list.
	 */
	private static final String FINDING_MESSAGE_INVALID_CHARACTERS =
			"Signal or bus name should contain only letters, digits, and underscores";

	private static final String FINDING_MESSAGE_STARTS_WITH_DIGIT =
			"Signal or bus name starts with a digit";

	private static final String FINDING_MESSAGE_STARTS_WITH_UNDERSCORE =
			"Signal or bus name starts with an underscore";
	private static final String FINDING_MESSAGE_ENDS_WITH_UNDERSCORE =
			"Signal or bus name ends with an underscore";

	private static final String FINDING_MESSAGE_CONTAINS_CONSECUTIVE_UNDERSCORES =
			"Signal or bus name contains consecutive underscores";

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();

		// Both passes run for every line and do not depend on each other, so a name that breaks a
		// character rule and is also reserved gets findings from both.
		for (SimulinkLine line : model.getContainedLines()) {
			checkIfNameIsValid(line);
			checkIfNameIsReserved(line);
		}

	}

	/**
	 * Checks whether the name of a line is valid. 
	 */
	private void checkIfNameIsValid(SimulinkLine line) {
		// Each entry in the returned list becomes exactly one finding; an empty list produces
		// none.
		List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(line.getName());
		for (ESimulinkNameCheckType failedCheckType : failedChecks) {
			createFindingFromNameCheckType(failedCheckType, line);
		}
	}

	/**
	 * Checks whether the name of a line is reserved
	 */
	private void checkIfNameIsReserved(SimulinkLine line) {
		ESimulinkReservedNameType nameType = SimulinkNameChecker.getNameType(line.getName());
		
		// Any classification other than NON_RESERVED_NAME counts as a conflict, and the enum
		// constant's getName supplies the text that names what the line conflicts with.
		if (ESimulinkReservedNameType.NON_RESERVED_NAME != nameType) {
			// The raw line name is embedded in the message; the null third argument means this
			// finding has no recommended action.
			context.createFindingForSimulinkLine("Signal or bus name " + line.getName() + " conflicts with " + nameType.getName(), line,
					null);
		}
	}

	/**
	 * Based on the failed check type, creates a finding
	 */
	private void createFindingFromNameCheckType(ESimulinkNameCheckType checkType, SimulinkLine line) {
		// Translates a rule type into its message; the findings are attached to the line passed
		// in.
		switch (checkType) {
		case ALPHANUMERIC_CHARACTER_USAGE:
			context.createFindingForSimulinkLine(FINDING_MESSAGE_INVALID_CHARACTERS, line, null);
			break;
		case NAME_STARTS_WITH_NUMBER:
			context.createFindingForSimulinkLine(FINDING_MESSAGE_STARTS_WITH_DIGIT, line, null);
			break;
		case CONSECUTIVE_UNDERSCORES_USAGE:
			context.createFindingForSimulinkLine(FINDING_MESSAGE_CONTAINS_CONSECUTIVE_UNDERSCORES, line, null);
			break;
		case NAME_STARTS_WITH_UNDERSCORE:
			context.createFindingForSimulinkLine(FINDING_MESSAGE_STARTS_WITH_UNDERSCORE, line, null);
			break;
		case NAME_ENDS_WITH_UNDERSCORE:
			context.createFindingForSimulinkLine(FINDING_MESSAGE_ENDS_WITH_UNDERSCORE, line, null);
			break;
		// Rule types without a case here are skipped, so a new constant in the enum yields no
		// finding until a case is added.
		default:
			break;
		}

	}

}
