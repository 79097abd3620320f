/*
 * Reports every Goto block in the Simulink model whose tag visibility is anything other than
 * local. execute walks all blocks depth first and skips those whose type is not exactly "Goto".
 * For each remaining block it asks GotoFromResolver for the visibility and creates one finding per
 * offending block, naming the visibility it found.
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
import org.solmerio.lib.simulink.model.datahandler.GotoFromResolver;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * See MAAB na_0011. This check analyzes whether a Goto block tag visibility parameter is set to local
 */
@Check(
	name = "Scope of Goto and From blocks",
	description = "Implements MAAB na_0011.\n\n" +
		"The *tag visibility* parameter of `Goto` blocks should be set to `Local`.\n\n" +
		"For further description (copyrighted), please visit the [MAAB website](https://www.mathworks.com/help/simulink/mdl_gd/maab/"
		+ "na_0011scopeofgotoandfromblocks.html).",
	languages = {ELanguage.SIMULINK }
)
@RulesetMaab2019b(EMaab2019bRule.NA_0011)
public class SimulinkGotoScopeCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// The comparison is exact and case sensitive, so only blocks whose type string is
			// "Goto" are examined and every other block type is passed over.
			if (!block.getType().equals("Goto")) {
				continue;
			}

			GotoFromResolver.ETagVisibility visibility = GotoFromResolver.extractTagVisibility(block);
			// Any visibility other than LOCAL yields a finding whose message uses the enum
			// constant's name. A null property list is passed, so the finding carries no
			// recommended action.
			if (visibility != GotoFromResolver.ETagVisibility.LOCAL) {
				context.createFindingForSimulinkBlock(
						"Goto block parameter *tag visibility* shall be set to `Local` but is " +
								visibility.name(), block, null);
			}
		}
	}

}
