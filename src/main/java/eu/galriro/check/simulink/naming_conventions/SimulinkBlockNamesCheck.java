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

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.datahandler.simulink.SimulinkBlockNameUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Checks if Simulink blocks (excluding inports and outports) adhere to naming conventions specified by the user. */
@Check(id = "cqse.jmaab.jc_0231", languages = { ELanguage.SIMULINK })
public class SimulinkBlockNamesCheck extends CheckImplementationBase {

	/** Config option for disallowing non-alphanumeric characters */
	@CheckOption(name = "Disallow non-alphanumeric characters in basic block names", description = "If set, basic block names that do not consist of single-byte alphanumeric characters (a-z, A-Z, 0-9) are disallowed.")
	private boolean disallowNonAlphanumericCharacters = true;

	/** Config option for disallowing names starting with a number */
	@CheckOption(name = "Disallow leading numbers in basic block names", description = "If set, basic block names starting with digits are disallowed.")
	private boolean disallowStartWithNumbers = true;

	/** Config option for disallowing names with consecutive underscores */
	@CheckOption(name = "Disallow consecutive underscores in basic block names", description = "If set, basic block names with consecutive underscores (e.g. '__') are disallowed.")
	private boolean disallowConsecutiveUnderscores = true;

	/** Config option for disallowing underscores at the beginning of the name */
	@CheckOption(name = "Disallow leading underscores in basic block names", description = "If set, basic block names starting with underscores are disallowed.")
	private boolean disallowStartWithUnderscore = true;

	/** Config option for disallowing underscores at the end of the name */
	@CheckOption(name = "Disallow trailing underscores in basic block names", description = "If set, basic block names ending with underscores are disallowed.")
	private boolean disallowEndWithUnderscore = true;

	/** Config option for disallowing reserved MATLAB keywords */
	@CheckOption(name = "Disallow basic block names as reserved MATLAB keywords", description = "If set, basic block names matching reserved MATLAB keywords are disallowed.")
	private boolean disallowReservedMatlabKeyword = true;

	/** Config option for disallowing MATLAB function names */
	@CheckOption(name = "Disallow basic block names as MATLAB function names", description = "If set, basic block names matching MATLAB function names are disallowed.")
	private boolean disallowReservedMatlabFunctionName = false;

	/** Config option for whitelisting names */
	@CheckOption(name = "Whitelisted basic block names", description = "List of all basic block names that are explicitly allowed, separated by a comma. These names are ignored by this check.")
	private String whitelistedNames = "";

	/** Config option for ignoring hidden names */
	@CheckOption(name = "Ignore hidden block names", description = "If set, hidden block names are not checked.")
	private boolean ignoreHiddenBlockNames = false;

	/** Recommended actions for the different types of findings. */
	private static final FindingPropertyList RECOMMENDED_ACTION_ALPHANUMERIC_CHARACTERS = FindingPropertyList
			.singleton("Recommended Action", "Remove all non-alphanumeric characters from the block name.");
	private static final FindingPropertyList RECOMMENDED_ACTION_NO_NUMBERS_AT_START = FindingPropertyList
			.singleton("Recommended Action", "Remove numbers at the start of the block name.");
	private static final FindingPropertyList RECOMMENDED_ACTION_CONSECUTIVE_UNDERSCORES = FindingPropertyList
			.singleton("Recommended Action", "Remove all consecutive underscores from the block name.");
	// Shared by the leading and trailing underscore rules, so the text has to cover both cases.
	private static final FindingPropertyList RECOMMENDED_ACTION_NO_UNDERSCORES_AT_START_OR_END = FindingPropertyList
			.singleton("Recommended Action", "Remove all underscores at the start and end of the block name.");
	private static final FindingPropertyList RECOMMENDED_ACTION_MATLAB_FUNCTION = FindingPropertyList.singleton(
			"Recommended Action", "Change the block name so that it is not a MATLAB function name.");
	private static final FindingPropertyList RECOMMENDED_ACTION_RESERVED_KEYWORD = FindingPropertyList
			.singleton("Recommended Action", "Change the block name so that it is not a restricted MATLAB keyword.");

	/**
	 * Maps {@link ESimulinkNameCheckType Failed Simulink name check types} to the respective violation descriptions,
	 * which are appended to the block name in the finding messages.
	 */
	private static final Map<ESimulinkNameCheckType, String> VIOLATION_DESCRIPTIONS = Map.ofEntries(
			Map.entry(ESimulinkNameCheckType.ALPHANUMERIC_CHARACTER_USAGE,
					"shall contain only letters, digits and underscores"),
			Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_NUMBER, "shall not start with a digit"),
			Map.entry(ESimulinkNameCheckType.CONSECUTIVE_UNDERSCORES_USAGE, "shall not have consecutive underscores"),
			Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_UNDERSCORE, "shall not start with an underscore"),
			Map.entry(ESimulinkNameCheckType.NAME_ENDS_WITH_UNDERSCORE, "shall not end with an underscore"),
			Map.entry(ESimulinkNameCheckType.NAME_IS_MATLAB_FUNCTION_NAME, "shall not be a MATLAB function name"),
			Map.entry(ESimulinkNameCheckType.NAME_IS_RESERVED_MATLAB_KEYWORD,
					"shall not be a reserved MATLAB keyword"));

	/**
	 * Maps {@link ESimulinkNameCheckType Failed Simulink name check types} to the respective recommended actions. For
	 * unknown {@link ESimulinkNameCheckType}s, the recommended action is null.
	 */
	private static final Map<ESimulinkNameCheckType, FindingPropertyList> RECOMMENDED_ACTIONS = Map.ofEntries(
			Map.entry(ESimulinkNameCheckType.ALPHANUMERIC_CHARACTER_USAGE,
					RECOMMENDED_ACTION_ALPHANUMERIC_CHARACTERS),
			Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_NUMBER, RECOMMENDED_ACTION_NO_NUMBERS_AT_START),
			Map.entry(ESimulinkNameCheckType.CONSECUTIVE_UNDERSCORES_USAGE, RECOMMENDED_ACTION_CONSECUTIVE_UNDERSCORES),
			Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_UNDERSCORE, RECOMMENDED_ACTION_NO_UNDERSCORES_AT_START_OR_END),
			Map.entry(ESimulinkNameCheckType.NAME_ENDS_WITH_UNDERSCORE, RECOMMENDED_ACTION_NO_UNDERSCORES_AT_START_OR_END),
			Map.entry(ESimulinkNameCheckType.NAME_IS_MATLAB_FUNCTION_NAME, RECOMMENDED_ACTION_MATLAB_FUNCTION),
			Map.entry(ESimulinkNameCheckType.NAME_IS_RESERVED_MATLAB_KEYWORD, RECOMMENDED_ACTION_RESERVED_KEYWORD));

	/**
	 * Set of active {@link ESimulinkNameCheckType Simulink name check types}. This is precomputed for performance
	 * (initializd by {@link #initialize()}).
	 */
	private Set<ESimulinkNameCheckType> typesToCheck;

	/** {@inheritDoc} */
	@Override
	public void initialize() {
		// Built once per check run from the option flags and must be set before execute() runs.
		// The MATLAB function name rule is off by default.
		typesToCheck = SimulinkNameChecker.createTypesToCheckSetFromConfigurations(disallowNonAlphanumericCharacters,
				disallowStartWithNumbers, disallowConsecutiveUnderscores, disallowStartWithUnderscore,
				disallowEndWithUnderscore, disallowReservedMatlabKeyword, disallowReservedMatlabFunctionName);
	}

	/** {@inheritDoc} */
	public void execute() {
		// Files without a Simulink model yield no model here and produce no findings.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}
		// All blocks of the model are visited, and ignoreBlock decides which of them are checked.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			if (ignoreBlock(block)) {
				continue;
			}

			// The raw block name is checked. Only the finding message uses the pretty name.
			List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(block.getName(), typesToCheck,
					whitelistedNames);
			// Blocks with no violation cost no formatting and produce no findings.
			if (failedChecks.isEmpty()) {
				continue;
			}
			String prettyBlockName = MarkupUtils.formatAsSourceCode(block.getNamePretty());

			// One finding per violated rule, all located at the same block. Every type checkName
			// can return needs an entry in both VIOLATION_DESCRIPTIONS and RECOMMENDED_ACTIONS.
			// Leading and trailing underscore findings share one recommended action.
			for (ESimulinkNameCheckType failedCheck : failedChecks) {
				buildFinding("Block " + prettyBlockName + " " + VIOLATION_DESCRIPTIONS.get(failedCheck),
						buildLocation().forSimulinkBlock(block))
								.addFindingProperties(RECOMMENDED_ACTIONS.get(failedCheck)).createAndStore();
			}
		}
	}

	/**
	 * Checks if the given block name should be ignored for findings.
	 */
	private boolean ignoreBlock(SimulinkBlock block) {
		// Inports and outports are skipped because their names are checked by the in/out port name
		// check. Subsystems are skipped whether matched by type or by source type. Blocks flagged
		// by hasNameUsedByLibraryExplorer are skipped too. Blocks without a visible name are
		// skipped only when the option is set. A parentless block named "$bdroot" or after the
		// model is also skipped. The name comparisons run only for blocks whose parent is null,
		// because the parent test comes first.
		return SimulinkUtils.isInport(block) || SimulinkUtils.isOutport(block) || block.isOfType("SubSystem")
				|| block.isOfSourceType("SubSystem") || SimulinkBlockNameUtils.hasNameUsedByLibraryExplorer(block)
				|| (ignoreHiddenBlockNames && !block.hasVisibleName()) || (block.getParent() == null
						&& ("$bdroot".equals(block.getName()) || block.getName().equals(block.getModel().getName())));
	}
}
