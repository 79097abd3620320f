/*
 * Reports each Simulink block whose stored layout orientation differs from the direction its kind
 * of block faces by default, skipping Delay and UnitDelay blocks. The model comes from the check
 * context, and each listed block is compared with its expected facing. Each offending block gets
 * one finding that carries a fixed recommended-action property.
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
import org.solmerio.lib.simulink.model.datahandler.EOrientation;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Implementation of the MAAB rule <a href=
 * "https://mathworks.com/help/releases/R2019b/slcheck/ref/japan-mbd-automotive-advisory-board-checks.html#jc_0110">jc_0110</a>.
 */
@Check(id = "cqse.jmaab.jc_0110", description = """
		Implements MAAB jc_0110.

		Blocks shall not be reversed or rotated. Delay and Unit Delay blocks are excluded.

		For further description (copyrighted), please visit the [MAAB website](https://mathworks.com/help/releases/R2019b/slcheck/ref/japan-mbd-automotive-advisory-board-checks.html#jc_0110).""", languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.JC_0110)
public class SimulinkBlockOrientationCheck extends CheckImplementationBase {

	/** Finding property showing the recommended action when rotating a block */
	private static final FindingPropertyList RECOMMENDED_ACTION_ROTATE = FindingPropertyList.singleton(
			"Recommended Action",
			"Flip or rotate these blocks to the default orientation.");

	@Override
	public void execute() throws CheckException {
		// Without a Simulink model for this file there is nothing to inspect, so the check ends
		// with no findings.
		SimulinkModel model = context.getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {

			// These two block types are exempt from the rule, so they are skipped before any
			// orientation is read.
			if (block.isOfType("Delay") || block.isOfType("UnitDelay")) {
				continue;
			}

			boolean isBlockWithDefaultLeftOrientation = SimulinkUtils.isBlockWithDefaultLeftOrientation(block);
			// Any orientation value other than the expected one counts as a violation; for
			// example, a normally right-facing block stored as LEFT is flagged, while a
			// default-left block stored as LEFT passes.
			EOrientation blockOrientation = block.obtainBlockLayoutData().getOrientation();

			// A block whose default orientation is left is reported whenever it does not face left.
			// Every other block is reported whenever it does not face right.
			if ((isBlockWithDefaultLeftOrientation && blockOrientation != EOrientation.LEFT)
					|| (!isBlockWithDefaultLeftOrientation && blockOrientation != EOrientation.RIGHT)) {
				// Every offending block receives its own finding, and all of them share the same
				// static property list.
				context.createFindingForSimulinkBlock("Block is reversed or rotated", block, RECOMMENDED_ACTION_ROTATE);
			}

		}
	}

}
