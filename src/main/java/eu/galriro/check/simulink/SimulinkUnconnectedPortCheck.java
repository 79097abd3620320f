/*
 * Reports each block that has at least one unconnected in-port or out-port. execute walks blocks
 * depth-first and skips the top-level blocks of library models. It tests every other block with
 * hasUnconnectedPorts, which checks in-ports first and then out-ports through isAnyUnconnected. A
 * block gets one finding however many of its ports are open.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Implements MAAB db_0081 for ports. */
@Check(name = "Unconnected port", description = "Implements MAAB db_0081.\n\n"
		+ "The system must not have subsystems or basic blocks that are not connected."
		+ "\n\nFor further description (copyrighted), please visit the "
		+ "[MAAB website](https://www.mathworks.com/help/simulink/mdl_gd/maab/"
		+ "db_0081unconnectedsignalsandblocks.html).", languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.DB_0081)
public class SimulinkUnconnectedPortCheck extends CheckImplementationBase {

	/** Finding property holding a recommended repair action */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton(
			"Recommended Action",
			"Connect the port to a source or destination block, if known. Otherwise"
					+ " connect the port to a ground or terminator block.");

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {

			// In a library, blocks placed directly under the model are exempt. Blocks nested
			// deeper inside them are still checked.
			if ((model.isLibrary() && block.getParent() == model)) {
				continue;
			}

			if (hasUnconnectedPorts(block)) {
				context.createFindingForSimulinkBlock("Block has unconnected port", block,
						RECOMMENDED_ACTION);
			}
		}
	}

	/**
	 * Returns true if at least one of a block's in-ports or out-ports is not connected.
	 */
	private static boolean hasUnconnectedPorts(SimulinkBlock block) {
		// The || short-circuits, so out-ports are not examined once an open in-port is found.
		return isAnyUnconnected(block.getInPorts()) || isAnyUnconnected(block.getOutPorts());
	}

	/** Returns true if any of the given ports is not connected. */
	private static boolean isAnyUnconnected(Collection<? extends SimulinkPortBase> ports) {
		// allMatch is true on an empty stream, so a block with no ports of a kind counts as
		// connected for that kind. For example, no in-ports plus one open out-port gives false for
		// the in-ports and true for the out-ports, so the block is reported.
		return !ports.stream().allMatch(SimulinkPortBase::isConnected);
	}
}
