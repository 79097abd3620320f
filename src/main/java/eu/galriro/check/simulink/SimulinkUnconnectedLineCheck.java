/*
 * Reports every signal line that lacks a source port or a destination port. execute visits all
 * blocks depth-first and inspects the lines each one directly contains, creating a finding with a
 * repair suggestion per open line.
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
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Implements MAAB db_0081 for lines. */
@Check(name = "Unconnected line", description = "Implements MAAB db_0081.\n\n"
		+ "The system must not have signal lines that are not connected."
		+ "\n\nFor further description (copyrighted), please visit the "
		+ "[MAAB website](https://www.mathworks.com/help/simulink/mdl_gd/maab/"
		+ "db_0081unconnectedsignalsandblocks.html).", languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.DB_0081)
public class SimulinkUnconnectedLineCheck extends CheckImplementationBase {

	/** Finding property holding a recommended repair action */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton(
			"Recommended Action",
			"Connect the line to a source or destination block, if known. "
					+ "Otherwise terminate the line using a ground or terminator block.");

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			for (SimulinkLine line : block.getContainedLines()) {
				// A missing end on either side is enough. A line open at both ends still produces
				// a single finding, not two.
				if (line.getSrcPort() == null || line.getDstPort() == null) {
					context.createFindingForSimulinkLine("Unconnected line", line,
							RECOMMENDED_ACTION);
				}
			}
		}
	}
}
