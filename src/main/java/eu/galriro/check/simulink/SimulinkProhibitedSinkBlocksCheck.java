/*
 * Scans every block of the model depth-first and reports each one whose type, or whose SourceType
 * parameter for Reference blocks, appears in the configurable prohibitedBlockTypes option list;
 * each finding carries a recommended action to remove the block.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Implements Simulink MAAB hd_0001
 */
@Check(name = "Prohibited Simulink sink blocks inside controllers", description = "Implements MAAB hd_0001.\n\n"
		+ "Controller models should be built from discrete blocks. "
		+ "The blocks `To File`, `To Workspace`, and `Stop Simulation` should not be used.\n\n"
		+ "Instead, signal logging and the Viewers and Generators Manager for data logging and viewing requirements can be used.\n\n"
		+ "For further description (copyrighted), please visit the "
		+ "[MAAB website](https://mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/hd_0001prohibitedsimulinksinks.html).",

		languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.HD_0001)
public class SimulinkProhibitedSinkBlocksCheck extends CheckImplementationBase {

	/** {@link CheckOption} for {@link #prohibitedBlockTypes} */
	@CheckOption(name = "prohibited sink block types", description = "The block types that should not be used. "
			+ "The given types apply to the 'type' property of simulink blocks or to the 'SourceType' property (for blocks of type Reference).", multilineText = true)
	private List<String> prohibitedBlockTypes = Arrays.asList("Stop", "ToFile", "ToWorkspace");

	/** Finding {@link FindingPropertyList RECOMMENDED_ACTION} */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Remove sink blocks from the model.");

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();
		// listBlocksDepthFirst yields blocks from all nesting levels, so prohibited sinks inside
		// subsystems are found too.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// The two branches are exclusive: a Reference block is judged only by its SourceType
			// and never by its own type, so listing 'Reference' in the option has no effect on
			// such blocks.
			if (block.getType().equals("Reference")) {
				/* for links to model or subsystem templates, check SourceType instead of type */
				if (prohibitedBlockTypes.contains(block.getParameter("SourceType"))) {
					// Example: a Reference block whose SourceType is ToFile yields the message
					// "Don't use prohibited sink block type ToFile".
					context.createFindingForSimulinkBlock(
							"Don't use prohibited sink block type " + block.getParameter("SourceType"), block, RECOMMENDED_ACTION);
				}
			} else if (prohibitedBlockTypes.contains(block.getType())) {
				// Matching is exact and case-sensitive through List.contains, so 'tofile' would
				// not match the default 'ToFile'.
				context.createFindingForSimulinkBlock("Don't use prohibited sink block type " + block.getType(), block,
						RECOMMENDED_ACTION);
			}
		}
	}

}
