package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * {@link eu.galriro.check.framework.core.Check} for <em>jc_0141: Use of the Switch block</em>.
 * 
 */
@Check(name = "Use of the Switch block", description = "Implements MAAB jc_0141.\n\n"
		+ "The input 2 of a switch block must be a boolean/logical value and the block parameter *Criteria for passing "
		+ "first input* should be set to `u2~=0`."
		+ "For further description (copyrighted), please visit the "
		+ "[MAAB website](https://www.mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/"
		+ "jc_0141useoftheswitchblock.html).", languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.JC_0141)
public class SimulinkUseOfSwitchBlockCheck extends CheckImplementationBase {

	/** Value of the Criteria parameter that is expected by the check. */
	public static final String EXPECTED_CRITERIA_SETTING = "u2 ~= 0";

	/** Property name for the finding. */
	public static final String RECOMMENDED_ACTION_PROPERTY_NAME = "Recommended Action";

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {

		SimulinkModel model = context.getSimulinkModel();

		// Depth-first listing covers blocks inside nested subsystems too.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (!block.getType().equals("Switch")) {
				continue;
			}

			String criteria = block.getParameter("Criteria");
			// Exact string comparison: only the literal value of EXPECTED_CRITERIA_SETTING passes,
			// and any other spelling gives a finding.
			if (!criteria.equals(EXPECTED_CRITERIA_SETTING)) {
				context.createFindingForSimulinkBlock(
						"Switch block parameter `Criteria for passing "
								+ "first input` should be set to `u2~=0` but is "
								+ MarkupUtils.formatAsSourceCode(criteria),
						block,
						FindingPropertyList
								.singleton(RECOMMENDED_ACTION_PROPERTY_NAME,
										"Use u2~=0 as block parameter."));
			}

			// check type of switch block criteria input
			Optional<SimulinkBlock> switchCriteriaBlock = getPredecessorBlockAtPort(
					block, 1);
			// Index 1 is the second input, the control input. Without a source block its type
			// cannot be read, so only a warning is logged, and any criteria finding above is kept.
			if (switchCriteriaBlock.isEmpty()) {
				LogManager.getLogger().warn("Block " + block.getId() + " in "
						+ context.getUniformPath() + " could not be checked. "
						+ "Seems to be malformed switch block.");
				continue;
			}
			String inputType = switchCriteriaBlock.get()
					.getParameter("OutDataTypeStr");

			// Only the exact value boolean passes; any other data type string gives a finding.
			if (!inputType.equals("boolean")) {
				context.createFindingForSimulinkBlock("Input type for port 1 "
						+ "of switch block should be `boolean` but is "
						+ MarkupUtils.formatAsSourceCode(inputType),
						block, FindingPropertyList.singleton(
								RECOMMENDED_ACTION_PROPERTY_NAME,
								"Set Boolean as data type of the control "
										+ "input."));
			}
		}
	}

	/**
	 * @return the signal originator block for the Nth input port (0-indexed),
	 *         if there is any.
	 */
	private static Optional<SimulinkBlock> getPredecessorBlockAtPort(
			SimulinkBlock block, int inputLineIndex) {

		List<SimulinkLine> inLines = block.getInLines();
		// The index is 0-based, while the port indices of the destination ports start at 1.
		// The line is looked up by its destination port, not by its position in the in-line list.
		String portIndex = String.valueOf(inputLineIndex + 1);
		SimulinkLine inLine = null;
		for (SimulinkLine line : inLines) {
			if (portIndex.equals(line.getDstPort().getIndex())) {
				inLine = line;
				break;
			}
		}
		if (inLine == null) {
			return Optional.empty();
		}

		SimulinkOutPort sourcePort = inLine.getSrcPort();
		// A line without a source port counts as unconnected.
		if (sourcePort == null) {
			return Optional.empty();
		}

		// A source port without an owning block also yields empty.
		return Optional.ofNullable(sourcePort.getBlock());
	}
}
