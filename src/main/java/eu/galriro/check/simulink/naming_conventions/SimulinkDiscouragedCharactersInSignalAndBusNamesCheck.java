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
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkOutPort;

/**
 * Checks that the names of signals and buses (i.e. the names of Simulink lines) adhere to the configured naming
 * conventions.
 */
@Check(id = "cqse.jmaab.jc_0222", languages = { ELanguage.SIMULINK })
public class SimulinkDiscouragedCharactersInSignalAndBusNamesCheck extends CheckImplementationBase {

	/** Config option for disallowing non-alphanumeric characters */
	@CheckOption(name = "Disallow non-alphanumeric characters in signal and bus names", description = "If set, signal and bus names that do not consist of single-byte alphanumeric characters (a-z, A-Z, 0-9) are disallowed.")
	private boolean disallowNonAlphanumericCharacters = true;

	/** Config option for disallowing names starting with a number */
	@CheckOption(name = "Disallow leading numbers in signal and bus names", description = "If set, signal and bus names starting with digits are disallowed.")
	private boolean disallowStartWithNumbers = true;

	/** Config option for disallowing names with consecutive underscores */
	@CheckOption(name = "Disallow consecutive underscores in signal and bus names", description = "If set, signal and bus names with consecutive underscores (e.g. '__') are disallowed.")
	private boolean disallowConsecutiveUnderscores = true;

	/** Config option for disallowing underscores at the beginning of the name */
	@CheckOption(name = "Disallow leading underscores in signal and bus names", description = "If set, signal and bus names starting with underscores are disallowed.")
	private boolean disallowStartWithUnderscore = true;

	/** Config option for disallowing underscores at the end of the name */
	@CheckOption(name = "Disallow trailing underscores in signal and bus names", description = "If set, signal and bus names ending with underscores are disallowed.")
	private boolean disallowEndWithUnderscore = true;

	/** Config option for disallowing reserved MATLAB keywords */
	@CheckOption(name = "Disallow signal and bus names as reserved MATLAB keywords", description = "If set, signal and bus names matching reserved MATLAB keywords are disallowed.")
	private boolean disallowReservedMatlabKeyword = true;

	/** Config option for disallowing MATLAB function names */
	@CheckOption(name = "Disallow signal and bus names as MATLAB function names", description = "If set, signal and bus names matching MATLAB function names are disallowed.")
	private boolean disallowMatlabFunctionName = true;

	/** Config option for whitelisting names */
	@CheckOption(name = "Whitelisted signal and bus names", description = "List of all signal and bus names that are explicitly allowed, separated by a comma. These names are ignored by this check.")
	private String whitelistedNames = "";

	/** Recommended actions for the different types of findings. */
	private static final FindingPropertyList RECOMMENDED_ACTION_ALPHANUMERIC_CHARACTER_USAGE = FindingPropertyList
			.singleton("Recommended Action",
					"Adjust the signal or bus name to only contain alphanumeric characters and underscores.");
	// Shared by the leading digit and leading underscore rules, since both are fixed by starting
	// the name with a letter.
	private static final FindingPropertyList RECOMMENDED_ACTION_STARTS_WITH = FindingPropertyList.singleton(
			"Recommended Action", "Adjust the signal or bus name to only use alphabetic characters at the beginning.");
	private static final FindingPropertyList RECOMMENDED_ACTION_ENDS_WITH_UNDERSCORE = FindingPropertyList
			.singleton("Recommended Action",
					"Adjust the signal or bus name to not end with an underscore.");
	private static final FindingPropertyList RECOMMENDED_ACTION_CONTAINS_CONSECUTIVE_UNDERSCORES = FindingPropertyList
			.singleton("Recommended Action",
					"Adjust the signal or bus name to not use consecutive underscores.");
	private static final FindingPropertyList RECOMMENDED_ACTION_RESERVED_KEYWORD = FindingPropertyList.singleton(
			"Recommended Action", "Adjust the signal or bus name to not use a reserved keyword as the parameter name.");
	private static final FindingPropertyList RECOMMENDED_ACTION_FUNCTION_NAME = FindingPropertyList.singleton(
			"Recommended Action",
			"Adjust the signal or bus name to not use a MATLAB function name as the parameter name.");

	/**
	 * Maps {@link ESimulinkNameCheckType Simulink name check types} to the respective finding messages.
	 */
	private static final Map<ESimulinkNameCheckType, String> FINDING_MESSAGES = Map.ofEntries( //
			Map.entry(ESimulinkNameCheckType.ALPHANUMERIC_CHARACTER_USAGE,
					"Signal or bus name shall contain only letters, digits, and underscores"), //
			Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_NUMBER, "Signal or bus name starts with a digit"), //
			Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_UNDERSCORE, "Signal or bus name starts with an underscore"), //
			Map.entry(ESimulinkNameCheckType.NAME_ENDS_WITH_UNDERSCORE, "Signal or bus name ends with an underscore"), //
			Map.entry(ESimulinkNameCheckType.CONSECUTIVE_UNDERSCORES_USAGE, "Signal or bus name contains consecutive underscores"), //
			Map.entry(ESimulinkNameCheckType.NAME_IS_RESERVED_MATLAB_KEYWORD, "Signal or bus name is a reserved MATLAB keyword"), //
			Map.entry(ESimulinkNameCheckType.NAME_IS_MATLAB_FUNCTION_NAME, "Signal or bus name is a MATLAB function name")); //

	/**
	 * Maps {@link ESimulinkNameCheckType Failed Simulink name check types} to the respective recommended actions. For
	 * unknown {@link ESimulinkNameCheckType}s, the recommended action is null.
	 */
	private static final Map<ESimulinkNameCheckType, FindingPropertyList> RECOMMENDED_ACTIONS = Map.ofEntries(
			Map.entry(ESimulinkNameCheckType.ALPHANUMERIC_CHARACTER_USAGE,
					RECOMMENDED_ACTION_ALPHANUMERIC_CHARACTER_USAGE),
			Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_NUMBER, RECOMMENDED_ACTION_STARTS_WITH),
			Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_UNDERSCORE, RECOMMENDED_ACTION_STARTS_WITH),
			Map.entry(ESimulinkNameCheckType.NAME_ENDS_WITH_UNDERSCORE, RECOMMENDED_ACTION_ENDS_WITH_UNDERSCORE),
			Map.entry(ESimulinkNameCheckType.CONSECUTIVE_UNDERSCORES_USAGE,
					RECOMMENDED_ACTION_CONTAINS_CONSECUTIVE_UNDERSCORES),
			Map.entry(ESimulinkNameCheckType.NAME_IS_RESERVED_MATLAB_KEYWORD, RECOMMENDED_ACTION_RESERVED_KEYWORD),
			Map.entry(ESimulinkNameCheckType.NAME_IS_MATLAB_FUNCTION_NAME, RECOMMENDED_ACTION_FUNCTION_NAME));

	/**
	 * Set of active {@link ESimulinkNameCheckType Simulink name check types}. This is precomputed for performance
	 * (initializd by {@link #initialize()}).
	 */
	private Set<ESimulinkNameCheckType> typesToCheck;

	/** {@inheritDoc} */
	@Override
	public void initialize() {
		// Built once per check run from the option flags, and must be set before execute() runs.
		// Unlike the block name checks, the MATLAB function name rule is on by default here.
		typesToCheck = SimulinkNameChecker.createTypesToCheckSetFromConfigurations(disallowNonAlphanumericCharacters, disallowStartWithNumbers, disallowConsecutiveUnderscores, disallowStartWithUnderscore,
				disallowEndWithUnderscore, disallowReservedMatlabKeyword, disallowMatlabFunctionName);
	}

	/** {@inheritDoc} */
	public void execute() {
		// Files without a Simulink model produce no findings.
		context.getSimulinkContext().getSimulinkModelForModelFile().ifPresent(model -> {
			// Signals and buses are checked through the names of the lines that carry them.
			for (SimulinkLine line : model.getContainedLinesRecursively(false, false)) {
				if (isIgnoredLine(line)) {
					continue;
				}
				// Unnamed lines are never checked and produce no findings.
				Optional.ofNullable(line.getName()).ifPresent(name -> checkIfNameIsValid(line, name));
			}
		});
	}

	/**
	 * Checks if a {@link SimulinkLine} should be ignored regarding name checks. Lines are ignored if they originate
	 * from a <code>BusSelector</code> block and their name starts with '&lt;'.
	 */
	private static boolean isIgnoredLine(SimulinkLine line) {
		// A line without a source port is always checked.
		SimulinkOutPort srcPort = line.getSrcPort();
		if (srcPort == null) {
			return false;
		}
		// The source port is expected to belong to a block, since its type is read without a null
		// test.
		SimulinkBlock srcBlock = srcPort.getBlock();
		// Only lines leaving a BusSelector whose name starts with '<' are skipped. Names starting
		// with '<' on lines from other blocks are still checked.
		return "BusSelector".equals(srcBlock.getType()) && Optional.ofNullable(line.getName()).filter(name -> name.startsWith("<")).isPresent();
	}

	/** Checks if the given name is valid and creates a finding if not. */
	private void checkIfNameIsValid(SimulinkLine line, String name) {
		// Whitelisted names give an empty list, and so no findings.
		List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(name, typesToCheck, whitelistedNames);
		// One finding per violated rule, located at the line. The message does not repeat the
		// name, so the location identifies the signal. Every type checkName can return needs an
		// entry in both FINDING_MESSAGES and RECOMMENDED_ACTIONS.
		for (ESimulinkNameCheckType failedCheck : failedChecks) {
			buildFinding(FINDING_MESSAGES.get(failedCheck), buildLocation().forSimulinkLine(line))
					.addFindingProperties(RECOMMENDED_ACTIONS.get(failedCheck)).createAndStore();
		}
	}
}
