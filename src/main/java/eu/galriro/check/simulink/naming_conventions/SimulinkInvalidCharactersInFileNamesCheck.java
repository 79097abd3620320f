/*
 * Checks the analyzed file's name, with its extension removed, against the naming rules enabled by
 * the boolean options, and reports one finding per violated rule. initialize turns the seven flags
 * into the typesToCheck set. execute derives the file name from the context's uniform path and
 * hands it, with that set and the whitelist string, to SimulinkNameChecker. Each returned check
 * type is mapped to a message and a recommended action through the two static maps. The check is
 * registered for Simulink, MATLAB, line, text and XML files, and it needs no model because it
 * works only on the path.
 */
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

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Checks that file names only use single-byte alphanumeric characters (a-z, A-Z, 0-9)
 * and single-byte underscores (_)
 */
@Check(id = "cqse.jmaab.ar_0001", languages = { ELanguage.SIMULINK, ELanguage.MATLAB, ELanguage.LINE, ELanguage.TEXT, ELanguage.XML })
public class SimulinkInvalidCharactersInFileNamesCheck extends CheckImplementationBase {

	/** Recommended actions for {@link ESimulinkNameCheckType}s regarding non-alphanumeric characters */
	private static final FindingPropertyList INVALID_CHARACTERS_RECOMMENDED_ACTION =
			FindingPropertyList.singleton("Recommended Action",
					"Change file name to only use Single-byte alphanumeric characters (a-z, A-Z, 0-9) and Single-byte underscores (_)");

	/** Recommended actions for {@link ESimulinkNameCheckType}s regarding reserved MATLAB keywords */
	private static final FindingPropertyList RESERVED_KEYWORD_RECOMMENDED_ACTION =
			FindingPropertyList.singleton("Recommended Action", "Change file name to not be equivalent to a reserved MATLAB keyword");

	/** Recommended actions for {@link ESimulinkNameCheckType}s regarding MATLAB function names */
	private static final FindingPropertyList FUNCTION_NAME_RECOMMENDED_ACTION =
			FindingPropertyList.singleton("Recommended Action", "Change file name to not be equivalent to a MATLAB function name");

	/**
	 * Mapping of {@link ESimulinkNameCheckType} to corresponding finding message
	 */
	private static final Map<ESimulinkNameCheckType, String> FINDING_MESSAGES = Map.ofEntries(
			Map.entry(ESimulinkNameCheckType.ALPHANUMERIC_CHARACTER_USAGE, "File name contains invalid characters"),
			Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_NUMBER, "File name starts with a digit"),
			Map.entry(ESimulinkNameCheckType.CONSECUTIVE_UNDERSCORES_USAGE, "File name contains consecutive underscores"),
			Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_UNDERSCORE, "File name starts with an underscore"),
			Map.entry(ESimulinkNameCheckType.NAME_ENDS_WITH_UNDERSCORE, "File name ends with an underscore"),
			Map.entry(ESimulinkNameCheckType.NAME_IS_RESERVED_MATLAB_KEYWORD, "File name is a reserved MATLAB keyword"),
			Map.entry(ESimulinkNameCheckType.NAME_IS_MATLAB_FUNCTION_NAME, "File name is a MATLAB function name"));

	/**
	 * Mapping of {@link ESimulinkNameCheckType} to corresponding recommended action
	 */
	private static final Map<ESimulinkNameCheckType, FindingPropertyList> RECOMMENDED_ACTIONS = Map.ofEntries(
			Map.entry(ESimulinkNameCheckType.ALPHANUMERIC_CHARACTER_USAGE, INVALID_CHARACTERS_RECOMMENDED_ACTION),
			Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_NUMBER, INVALID_CHARACTERS_RECOMMENDED_ACTION),
			Map.entry(ESimulinkNameCheckType.CONSECUTIVE_UNDERSCORES_USAGE, INVALID_CHARACTERS_RECOMMENDED_ACTION),
			Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_UNDERSCORE, INVALID_CHARACTERS_RECOMMENDED_ACTION),
			Map.entry(ESimulinkNameCheckType.NAME_ENDS_WITH_UNDERSCORE, INVALID_CHARACTERS_RECOMMENDED_ACTION),
			Map.entry(ESimulinkNameCheckType.NAME_IS_RESERVED_MATLAB_KEYWORD, RESERVED_KEYWORD_RECOMMENDED_ACTION),
			Map.entry(ESimulinkNameCheckType.NAME_IS_MATLAB_FUNCTION_NAME, FUNCTION_NAME_RECOMMENDED_ACTION));

	/** Whether to check for non-alphanumeric characters */
	@CheckOption(name = "Disallow non-alphanumeric characters in file names", description = "If set, file names that do not consist of single-byte "
			+ "alphanumeric characters (a-z, A-Z, 0-9) are disallowed.")
	private boolean disallowNonAlphanumericCharacters = true;

	/** Whether to check for leading numbers */
	@CheckOption(name = "Disallow leading numbers in file names", description = "If set, file names starting with digits are disallowed.")
	private boolean disallowStartWithNumbers = true;

	/** Whether to check for leading underscores */
	@CheckOption(name = "Disallow leading underscores in file names", description = "If set, file names starting with underscores are disallowed.")
	private boolean disallowStartWithUnderscore = true;

	/** Whether to check for trailing underscores */
	@CheckOption(name = "Disallow trailing underscores in file names", description = "If set, file names ending with underscores are disallowed.")
	private boolean disallowEndWithUnderscore = true;

	/** Whether to check for consecutive underscores */
	@CheckOption(name = "Disallow consecutive underscores in file names", description = "If set, file names with consecutive underscores "
			+ "(e.g. '__') are disallowed.")
	private boolean disallowConsecutiveUnderscores = true;

	/** Whether to check for reserved MATLAB keywords */
	@CheckOption(name = "Disallow file names as reserved MATLAB keywords", description = "If set, file names matching reserved MATLAB keywords are disallowed.")
	private boolean disallowReservedMatlabKeyword = true;

	/** Whether to check for MATLAB function names */
	@CheckOption(name = "Disallow file names as MATLAB function names", description = "If set, file names matching MATLAB function names are disallowed.")
	private boolean disallowMatlabFunctionName = true;

	/** List of whitelisted names (e.g. for explicit allowance of reserved keywords) */
	@CheckOption(name = "Whitelisted file names", description = "List of all file names that are explicitly allowed, separated by a comma. "
			+ "These names are ignored by this check.")
	private String whitelistedNames = "";

	/** ESimulinkNameCheckTypes that shall be checked */
	private Set<ESimulinkNameCheckType> typesToCheck;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize() {
		// execute reads typesToCheck without a null test, so this must have run first. The flags
		// are passed in the parameter order of createTypesToCheckSetFromConfigurations, not in the
		// order the fields are declared above: consecutive underscores comes third here. Any new
		// flag therefore has to be placed by parameter position.
		typesToCheck = SimulinkNameChecker.createTypesToCheckSetFromConfigurations(disallowNonAlphanumericCharacters, disallowStartWithNumbers,
				disallowConsecutiveUnderscores, disallowStartWithUnderscore, disallowEndWithUnderscore, disallowReservedMatlabKeyword,
				disallowMatlabFunctionName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() {
		// The name checked is the element name of the uniform path with its extension removed, so
		// the suffix is never tested. The trailing-underscore rule, for instance, looks at the
		// last character in front of the extension.
		String fileName = FileSystemUtils.getFilenameWithoutExtension(UniformPathUtils.getElementName((context.getUniformPath())));

		// The whitelist is passed as the raw comma-separated option string, and splitting and
		// matching are left to SimulinkNameChecker. An empty result list means the name passed
		// every enabled rule, and the loop below creates no finding.
		List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(fileName, typesToCheck, whitelistedNames);
		// Each failed rule gives its own finding. If the checker reports both the
		// leading-underscore and the trailing-underscore rule for a name, the same file gets two
		// findings.
		for (ESimulinkNameCheckType failedCheck : failedChecks) {
			// Both the message and the action are looked up by the failed type, so any type the
			// checker can return needs an entry in FINDING_MESSAGES and RECOMMENDED_ACTIONS. The
			// five character and underscore rules share one action, while the keyword rule and the
			// function-name rule each have their own. The location is the whole file element
			// rather than a line or a block.
			buildFinding(FINDING_MESSAGES.get(failedCheck), buildLocation().forElement()).addFindingProperties(RECOMMENDED_ACTIONS.get(failedCheck))
					.createAndStore();
		}
	}
}
