/*
 * Reports every Simulink block whose NamePlacement parameter is "alternate", visiting all blocks
 * depth-first and creating one finding per such block.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Implements db_0142.
 */
@RulesetMaab2019b(EMaab2019bRule.DB_0142)
@Check(name = "Position of block names", description = "Implements MAAB db_0142.\n\n"
		+ "Block names should be placed below blocks.\n\nFor further description (copyrighted), please visit the [MAAB website]"
		+ "(https://www.mathworks.com/help/releases/R2019b/"
		+ "simulink/mdl_gd/maab/db_0142positionofblocknames.html).",
		languages = { ELanguage.SIMULINK } )
public class SimulinkBlockNamesPositionCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();
		
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// With equals called on the literal, a null parameter value yields false, so a block
			// without NamePlacement is not reported.
			if ("alternate".equals(block.getParameter("NamePlacement"))) {
				// No recommended-action properties are attached, hence the null argument.
				context.createFindingForSimulinkBlock("Block name should appear below block", block, null);
			}
		}
	}

}
