/*
 * Checks the names of the data declared in each Stateflow chart of a Simulink model against the
 * naming rules enabled by the boolean options. initialize converts the seven flags into
 * typesToCheck. execute walks the model's blocks depth first and passes each StateflowBlock's
 * chart to checkStateflowChart, which extracts the chart's data names and runs SimulinkNameChecker
 * on each one. Every failed rule yields a finding that quotes the offending name and is placed on
 * the Stateflow block that owns the chart. Unlike the other rules here, the MATLAB function-name
 * rule is off by default.
 */
package eu.galriro.check.simulink.naming_conventions;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.simulink.ESimulinkNameCheckType;
import eu.galriro.check.simulink.SimulinkNameChecker;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks whether stateflow data names are single word names with only alphanumeric characters and underscores with no
 * reserved Matlab keywords
 */
@Check(id = "cqse.jmaab.jc_0795", languages = ELanguage.SIMULINK)
public class SimulinkStateflowDataNameCheck extends CheckImplementationBase {

	/** recommended action */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton(
		"Recommended Action",
		"Modify the data name so that it does not use underscores at the beginning or the end, contain consecutive underscores "
				+ "or consist merely of a Matlab keyword."
	);

	/** Whether to check for non-alphanumeric characters */
	@CheckOption(name = "Disallow non-alphanumeric characters in stateflow data names", description = "If set, stateflow data names that do not consist of single-byte "
			+ "alphanumeric characters (a-z, A-Z, 0-9) are disallowed.")
	private boolean disallowNonAlphanumericCharacters = true;

	/** Whether to check for leading numbers */
	@CheckOption(name = "Disallow leading numbers in stateflow data names", description = "If set, stateflow data names starting with digits are disallowed.")
	private boolean disallowStartWithNumbers = true;

	/** Whether to check for consecutive underscores */
	@CheckOption(name = "Disallow consecutive underscores in stateflow data names", description = "If set, stateflow data names with consecutive underscores "
			+ "(e.g. '__') are disallowed.")
	private boolean disallowConsecutiveUnderscores = true;

	/** Whether to check for leading underscore */
	@CheckOption(name = "Disallow leading underscores in stateflow data names", description = "If set, stateflow data names starting with underscores are disallowed.")
	private boolean disallowStartWithUnderscore = true;

	/** Whether to check for trailing underscore */
	@CheckOption(name = "Disallow trailing underscores in stateflow data names", description = "If set, stateflow data names ending with underscores are disallowed.")
	private boolean disallowEndWithUnderscore = true;

	/** Whether to check for reserved MATLAB keywords */
	@CheckOption(name = "Disallow stateflow data names as reserved MATLAB keywords", description = "If set, stateflow data names matching reserved MATLAB keywords are disallowed.")
	private boolean disallowReservedMatlabKeyword = true;

	/** Whether to check for MATLAB function names */
	@CheckOption(name = "Disallow stateflow data names as MATLAB function names", description = "If set, stateflow data names matching MATLAB function names are disallowed.")
	private boolean disallowMatlabFunctionName = false;

	/** List of whitelisted names (e.g. for explicit allowance of reserved keywords) */
	@CheckOption(name = "Whitelisted stateflow data names", description = "List of all stateflow data names that are explicitly allowed, separated by a comma. "
			+ "These names are ignored by this check.")
	private String whitelistedNames = "";

	/** Message pattern for finding messages per failed check */
	private static final Map<ESimulinkNameCheckType, String> FINDING_MESSAGE_PATTERNS = Map.ofEntries(
			Map.entry(ESimulinkNameCheckType.ALPHANUMERIC_CHARACTER_USAGE, "Stateflow chart data name {0} shall contain only letters, digits and underscores"),
			Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_NUMBER, "Stateflow chart data name {0} shall not start with a digit"),
			Map.entry(ESimulinkNameCheckType.CONSECUTIVE_UNDERSCORES_USAGE, "Stateflow chart data name {0} shall not contain consecutive underscores"),
			Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_UNDERSCORE, "Stateflow chart data name {0} shall not start with an underscore"),
			Map.entry(ESimulinkNameCheckType.NAME_ENDS_WITH_UNDERSCORE, "Stateflow chart data name {0} shall not end with an underscore"),
			Map.entry(ESimulinkNameCheckType.NAME_IS_RESERVED_MATLAB_KEYWORD, "Stateflow chart data name {0} shall not be a reserved MATLAB keyword"),
			Map.entry(ESimulinkNameCheckType.NAME_IS_MATLAB_FUNCTION_NAME, "Stateflow chart data name {0} shall not be a MATLAB function name")
	);

	/** ESimulinkNameCheckTypes that shall be checked */
	private Set<ESimulinkNameCheckType> typesToCheck;

	/**
	 * Must run before execute, which uses typesToCheck without a null test.
	 */
	@Override
	public void initialize() {
		// The flags follow the parameter order of createTypesToCheckSetFromConfigurations, which
		// puts consecutive underscores third, not the field order above.
		typesToCheck = SimulinkNameChecker.createTypesToCheckSetFromConfigurations(disallowNonAlphanumericCharacters, disallowStartWithNumbers,
				disallowConsecutiveUnderscores, disallowStartWithUnderscore, disallowEndWithUnderscore, disallowReservedMatlabKeyword,
				disallowMatlabFunctionName);
	}

	@Override
	public void execute() {
		// When the context has no Simulink model for the file, the Optional is empty and the check
		// returns without any findings.
		Optional<SimulinkModel> optionalSimulinkModel = context.getSimulinkContext().getSimulinkModelForModelFile();
		if (optionalSimulinkModel.isEmpty()) {
			return;
		}

		SimulinkModel model = optionalSimulinkModel.get();
		// Blocks are visited in depth-first order, so findings are created in that order; blocks
		// that are not a StateflowBlock are skipped.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			if (block instanceof StateflowBlock) {
				StateflowBlock stateflowBlock = ((StateflowBlock) block);
				StateflowChart chart = stateflowBlock.getChart();
				// The chart and its block travel together because the names come from the chart's
				// data, while the finding location is the block.
				checkStateflowChart(chart, stateflowBlock);
			}
		}
	}

	/** Method to check a StateflowChart */
	private void checkStateflowChart(StateflowChart chart, StateflowBlock block) {
		// Each extracted name is checked on its own, so a name that appears twice in the list is
		// checked and reported twice.
		List<String> dataNames = StateflowUtils.extractDataNames(chart.getData());
		for (String dataName : dataNames) {
			// The whitelist goes in as the raw option string and is interpreted by
			// SimulinkNameChecker; an empty list of failed checks produces no finding for this
			// name.
			List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(dataName, typesToCheck, whitelistedNames);
			for (ESimulinkNameCheckType failedCheck : failedChecks) {
				// MessageFormat replaces {0} in the pattern for the failed type with the name
				// formatted as source code. For example, a name that fails only the
				// leading-underscore rule gets the start-underscore pattern with that name
				// inserted. The lookup therefore needs a pattern for every type the checker can
				// return. All findings of one chart share the same block location and the single
				// RECOMMENDED_ACTION, whichever rule failed.
				buildFinding(MessageFormat.format(FINDING_MESSAGE_PATTERNS.get(failedCheck), MarkupUtils.formatAsSourceCode(dataName)),
						buildLocation().forSimulinkBlock(block)).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			}
		}
	}
}
