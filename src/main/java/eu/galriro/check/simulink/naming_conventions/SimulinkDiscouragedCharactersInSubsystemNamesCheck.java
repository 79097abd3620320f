package eu.galriro.check.simulink.naming_conventions;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.simulink.ESimulinkNameCheckType;
import eu.galriro.check.simulink.SimulinkNameChecker;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks whether subsystem names contains discouraged characters
 */
@Check(id = "cqse.maab.jc_0201", languages = ELanguage.SIMULINK)
public class SimulinkDiscouragedCharactersInSubsystemNamesCheck extends CheckImplementationBase {

	/** recommended action */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton(
		"Recommended Action",
		"Modify the Subsystem block name so that it does not start with a digit or an underscore, end with an underscore, "
				+ "have more than one consecutive underscore or consist of either a restricted keyword or MATLAB function name."
	);

	/**
	 * Mapping of {@link ESimulinkNameCheckType} to corresponding finding message
	 */
	private static final Map<ESimulinkNameCheckType, String> FINDING_MESSAGES = Map.ofEntries(
		Map.entry(ESimulinkNameCheckType.ALPHANUMERIC_CHARACTER_USAGE, "Subsystem name shall contain only letters, digits, and underscores"),
		Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_NUMBER, "Subsystem name starts with a digit"),
		Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_UNDERSCORE, "Subsystem name starts with an underscore"),
		Map.entry(ESimulinkNameCheckType.NAME_ENDS_WITH_UNDERSCORE, "Subsystem name ends with an underscore"),
		Map.entry(ESimulinkNameCheckType.CONSECUTIVE_UNDERSCORES_USAGE, "Subsystem name contains consecutive underscores"),
		Map.entry(ESimulinkNameCheckType.NAME_IS_RESERVED_MATLAB_KEYWORD, "Subsystem name is a reserved MATLAB keyword"),
		Map.entry(ESimulinkNameCheckType.NAME_IS_MATLAB_FUNCTION_NAME, "Subsystem name is a MATLAB function name")
	);

	/** Whether to check for non-alphanumeric characters */
	@CheckOption(name = "Disallow non-alphanumeric characters in subsystem names", description = "If set, subsystem names that do not consist of single-byte "
			+ "alphanumeric characters (a-z, A-Z, 0-9) are disallowed.")
	private boolean disallowNonAlphanumericCharacters = true;

	/** Whether to check for leading numbers */
	@CheckOption(name = "Disallow leading numbers in subsystem names", description = "If set, subsystem names starting with digits are disallowed.")
	private boolean disallowStartWithNumbers = true;

	/** Whether to check for consecutive underscores */
	@CheckOption(name = "Disallow consecutive underscores in subsystem names", description = "If set, subsystem names with consecutive underscores "
			+ "(e.g. '__') are disallowed.")
	private boolean disallowConsecutiveUnderscores = true;

	/** Whether to check for leading underscore */
	@CheckOption(name = "Disallow leading underscores in subsystem names", description = "If set, subsystem names starting with underscores are disallowed.")
	private boolean disallowStartWithUnderscore = true;

	/** Whether to check for trailing underscore */
	@CheckOption(name = "Disallow trailing underscores in subsystem names", description = "If set, subsystem names ending with underscores are disallowed.")
	private boolean disallowEndWithUnderscore = true;

	/** Whether to check for reserved MATLAB keywords */
	@CheckOption(name = "Disallow subsystem names as reserved MATLAB keywords", description = "If set, subsystem names matching reserved MATLAB keywords are disallowed.")
	private boolean disallowReservedMatlabKeyword = true;

	/** Whether to check for MATLAB function names */
	@CheckOption(name = "Disallow subsystem names as MATLAB function names", description = "If set, subsystem names matching MATLAB function names are disallowed.")
	private boolean disallowMatlabFunctionName = true;

	/** List of whitelisted names (e.g. for explicit allowance of reserved keywords) */
	@CheckOption(name = "Whitelisted subsystem names", description = "List of all subsystem names that are explicitly allowed, separated by a comma. "
			+ "These names are ignored by this check. Can be used to allow the usage of certain reserved keywords")
	private String whitelistedNames = "";

	/** Whether to check virtual subsystems */
	@CheckOption(name = "Check virtual subsystems", description = "If set, virtual subsystems are also being checked.")
	private boolean checkVirtual = true;

	/** If true, hidden subsystem names are not checked */
	@CheckOption(name = "Ignore hidden subsystem names", description = "If set, hidden subsystem names are not checked.")
	private boolean ignoreHiddenSubsystemNames = false;

	/** ESimulinkNameCheckTypes that shall be checked */
	private Set<ESimulinkNameCheckType> typesToCheck;

	/** {@inheritDoc} */
	@Override
	public void initialize() {
		// Turns the option fields into the set of rules to apply. Execute reads only this set, so
		// it must run after the options are set and before execute. The flags are positional
		// booleans, so their order must follow the checker's parameters. Swapping two of them
		// would silently enable the wrong rule.
		typesToCheck = SimulinkNameChecker.createTypesToCheckSetFromConfigurations(disallowNonAlphanumericCharacters, disallowStartWithNumbers,
				disallowConsecutiveUnderscores, disallowStartWithUnderscore, disallowEndWithUnderscore, disallowReservedMatlabKeyword,
				disallowMatlabFunctionName);
	}

	/** {@inheritDoc} */
	@Override
	public void execute() {
		// Files without a Simulink model yield no findings and do not fail the check.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		// Every block of the model is visited depth-first, and findings are stored in that order.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// Blocks that are not subsystems are always skipped. Virtual subsystems and subsystems
			// with hidden names are skipped only when the matching options say so.
			if (ignoreBlock(block)) {
				continue;
			}
			checkIfNameIsValid(block);
		}
	}

	/**
	 * Method for checking whether a name is allowed
	 */
	private void checkIfNameIsValid(SimulinkBlock block) {
		// Blocks that still carry their default name are never reported, whatever the options.
		// Only names differing from the default are checked.
		if (block.hasDefaultName()) {
			return;
		}
		// The whitelist is passed on as the raw comma-separated option string. Splitting and
		// matching it are left to the checker.
		List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(block.getName(), typesToCheck, whitelistedNames);
		// Each failed rule yields its own finding on the same block. With all underscore rules
		// enabled, a name like "_a__b_" gives three findings: leading, consecutive and trailing
		// underscores. Every type the checker can return needs an entry in FINDING_MESSAGES, since
		// Map.get returns null for a missing key.
		for (ESimulinkNameCheckType failedCheck : failedChecks) {
			buildFinding(FINDING_MESSAGES.get(failedCheck), buildLocation().forSimulinkBlock(block)).addFindingProperties(RECOMMENDED_ACTION)
					.createAndStore();
		}

	}

	/**
	 * Returns whether this block shall be skipped by the check
	 */
	private boolean ignoreBlock(SimulinkBlock block) {
		// Block is not a subsystem
		return !(block.isOfSourceType("SubSystem") ||
				block.isOfType("SubSystem")) ||
		// Block is virtual and checking virtual blocks is disabled
				(!checkVirtual && !SimulinkUtils.isNonVirtualSubsystem(block)) ||
		// Blocks with hidden name is not checked
				(ignoreHiddenSubsystemNames && !block.hasVisibleName());
	}
}
