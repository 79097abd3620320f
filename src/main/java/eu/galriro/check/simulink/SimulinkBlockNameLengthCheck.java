/*
 * Reports every Simulink block whose name is longer than 63 characters, visiting all blocks
 * depth-first and attaching the same recommended action to each finding.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Implements jc_0247.
 */
@Check(name = "Length restriction for block names", description = "Implements MAAB jc_0247.\n\n"
		+ "The length of the block names should not exceed the maximum length restriction of 63 characters."
		+ "\n\nFor further description (copyrighted), please visit the [MAAB website]"
		+ "(https://mathworks.com/help/releases/R2019b/slcheck/ref/japan-mbd-automotive-advisory-board-checks.html"
		+ "#jc_0247).", languages = { ELanguage.SIMULINK })
@RulesetMaab2019b(EMaab2019bRule.JC_0247)
public class SimulinkBlockNameLengthCheck extends CheckImplementationBase {
	// The limit is inclusive: a 63-character name passes and a 64-character name is reported. The
	// finding text and the recommendation repeat 63 literally, so they must change together with
	// this value.
	private static final int MAXIMUM_LENGTH_RESTRICTION = 63;
	// Built once and shared by every finding this check creates.
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action", 
			"Shorten the block name so that it consists of no more than 63 characters.");

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// String.length() counts UTF-16 code units, so a character outside the Basic
			// Multilingual Plane counts as two toward the limit.
			if (block.getName().length() > MAXIMUM_LENGTH_RESTRICTION) {
				context.createFindingForSimulinkBlock("The block name exceeds the maximum length restriction "
						+ "of 63 characters.", block, RECOMMENDED_ACTION);
			}
		}
	}
}
