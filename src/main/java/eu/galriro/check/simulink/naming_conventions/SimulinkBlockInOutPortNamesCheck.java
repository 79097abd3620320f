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
import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkBusUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Checks if the names of Simulink inport and outport blocks adhere to the configured naming conventions. */
@Check(id = "cqse.jmaab.jc_0211", languages = { ELanguage.SIMULINK })
public class SimulinkBlockInOutPortNamesCheck extends CheckImplementationBase {

	/** Recommended action for the findings. */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton(
			"Recommended Action",
			"Modify the inport or outport block name so that it does not start with a digit or an underscore, end with an underscore, have more than one consecutive underscore or consist of either a restricted keyword or MATLAB function name.");

	/** Config option for disallowing non-alphanumeric characters */
	@CheckOption(name = "Disallow non-alphanumeric characters in inport and outport names", description = "If set, inport and outport names that do not consist of single-byte alphanumeric characters (a-z, A-Z, 0-9) are disallowed.")
	private boolean disallowNonAlphanumericCharacters = true;

	/** Config option for disallowing names starting with a number */
	@CheckOption(name = "Disallow leading numbers in inport and outport names", description = "If set, inport and outport names starting with digits are disallowed.")
	private boolean disallowStartWithNumbers = true;

	/** Config option for disallowing names with consecutive underscores */
	@CheckOption(name = "Disallow consecutive underscores in inport and outport names", description = "If set, inport and outport names with consecutive underscores (e.g. '__') are disallowed.")
	private boolean disallowConsecutiveUnderscores = true;

	/** Config option for disallowing underscores at the beginning of the name */
	@CheckOption(name = "Disallow leading underscores in inport and outport names", description = "If set, inport and outport names starting with underscores are disallowed.")
	private boolean disallowStartWithUnderscore = true;

	/** Config option for disallowing underscores at the end of the name */
	@CheckOption(name = "Disallow trailing underscores in inport and outport names", description = "If set, inport and outport names ending with underscores are disallowed.")
	private boolean disallowEndWithUnderscore = true;

	/** Config option for disallowing reserved MATLAB keywords */
	@CheckOption(name = "Disallow reserved MATLAB keywords in inport and outport names", description = "If set, inport and outport names matching reserved MATLAB keywords are disallowed.")
	private boolean disallowReservedMatlabKeyword = true;

	/** Config option for disallowing MATLAB function names */
	@CheckOption(name = "Disallow MATLAB function names in inport and outport names", description = "If set, inport and outport names matching MATLAB function names are disallowed.")
	private boolean disallowMatlabFunctionName = false;

	/** Config option for whitelisting names */
	@CheckOption(name = "Whitelisted inport and outport names", description = "List of all inport and outport names that are explicitly allowed, separated by a comma. These names are ignored by this check.")
	private String whitelistedNames = "";

	/**
	 * Maps {@link ESimulinkNameCheckType Failed Simulink name check types} to the
	 * respective finding messages. Any instance of '{0}' in any of the patterns is
	 * replaced by the type of the block under inspection, any instance of '{1}' is
	 * replaced by the name of the involved block.
	 */
	private static final Map<ESimulinkNameCheckType, String> FINDING_MESSAGE_PATTERNS = Map.ofEntries(
			Map.entry(ESimulinkNameCheckType.ALPHANUMERIC_CHARACTER_USAGE,
					"{0} block {1} shall contain only letters, digits and underscores"),
			Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_NUMBER, "{0} block {1} shall not start with a digit"),
			Map.entry(ESimulinkNameCheckType.CONSECUTIVE_UNDERSCORES_USAGE,
					"{0} block {1} shall not have consecutive underscores"),
			Map.entry(ESimulinkNameCheckType.NAME_STARTS_WITH_UNDERSCORE,
					"{0} block {1} shall not start with an underscore"),
			Map.entry(ESimulinkNameCheckType.NAME_ENDS_WITH_UNDERSCORE,
					"{0} block {1} shall not end with an underscore"),
			Map.entry(ESimulinkNameCheckType.NAME_IS_MATLAB_FUNCTION_NAME,
					"{0} block {1} shall not be merely a MATLAB function name"),
			Map.entry(ESimulinkNameCheckType.NAME_IS_RESERVED_MATLAB_KEYWORD,
					"{0} block {1} shall not be merely a reserved MATLAB keyword"));

	/**
	 * Set of active {@link ESimulinkNameCheckType Simulink name check types}. This
	 * is precomputed for performance (initializd by {@link #initialize()}).
	 */
	private Set<ESimulinkNameCheckType> typesToCheck;

	/** {@inheritDoc} */
	@Override
	public void initialize() {
		// Built once per check run from the option flags. initialize() must run before execute(),
		// because checkName receives this set and would otherwise get null. The MATLAB function
		// name rule is the only one off by default.
		typesToCheck = SimulinkNameChecker.createTypesToCheckSetFromConfigurations(disallowNonAlphanumericCharacters,
				disallowStartWithNumbers, disallowConsecutiveUnderscores, disallowStartWithUnderscore,
				disallowEndWithUnderscore, disallowReservedMatlabKeyword, disallowMatlabFunctionName);
	}

	/** {@inheritDoc} */
	public void execute() {
		// Files without a Simulink model yield no model here and produce no findings.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}
		// Every block of the model is visited, but only inports and outports go on to the name
		// checks.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			String blockType = block.getType();
			// All other blocks are left to the general block name check, which in turn skips
			// ports.
			if (!SimulinkUtils.isInport(block) && !SimulinkUtils.isOutport(block)) {
				continue;
			}
			String portName;
			// For bus element ports the checked name is the interface port name from the
			// InterfaceData.PortName parameter. The finding still points to the block and shows
			// the block's pretty name, which may differ from the checked name.
			if (SimulinkBusUtils.isBusElementPort(block)) {
				portName = block.getParameter("InterfaceData.PortName");
			} else {
				portName = block.getName();
			}

			// Returns one entry per violated rule, and none for whitelisted names. The whitelist
			// is passed as the raw comma-separated option string.
			List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(portName, typesToCheck,
					whitelistedNames);
			if (failedChecks.isEmpty()) {
				continue;
			}
			// Formatted only once a block has at least one violation, and shared by all of its
			// findings.
			String prettyBlockName = MarkupUtils.formatAsSourceCode(block.getNamePretty());

			// Each violated rule gives its own finding on the same block. A name that starts with
			// a digit and ends with an underscore gives two. Every type checkName can return needs
			// an entry in FINDING_MESSAGE_PATTERNS, where {0} receives the block type and {1} the
			// formatted name.
			for (ESimulinkNameCheckType failedCheck : failedChecks) {
				buildFinding(MessageFormat.format(FINDING_MESSAGE_PATTERNS.get(failedCheck), blockType, prettyBlockName),
						buildLocation().forSimulinkBlock(block)).addFindingProperties(RECOMMENDED_ACTION)
						.createAndStore();
			}
		}
	}

}
