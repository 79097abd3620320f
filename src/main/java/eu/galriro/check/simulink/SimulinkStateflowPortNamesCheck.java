/*
 * Reports each Stateflow chart port whose connected signal has a non-empty name that differs from
 * the port's own name. execute walks the charts of the model's Stateflow machine. For in-ports it
 * takes the name from the matching Stateflow-side inport, and for out-ports from the
 * "PropagatedSignals" parameter. It hands each name, with the signal name and the attached line,
 * to compareSignalAndPortName, which creates any finding on that line.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Implements MAAB db_0123. */
@Check(name = "Stateflow port names", description = "Implements MAAB db_0123.\n\n"
		+ "Stateflow ports must have "
		+ "the same name as the signals they connect to (unless the signal name is empty)."
		+ "\n\nFor further description (copyrighted), please visit the MAAB website:"
		+ "https://mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/"
		+ "db_0123stateflowportnames.html", languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.DB_0123)
public class SimulinkStateflowPortNamesCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();

		StateflowMachine machine = model.getStateflowMachine();
		// A model without a Stateflow machine has no charts, so the check reports nothing for it.
		if (machine == null) {
			return;
		}
		for (StateflowChart chart : machine.getCharts()) {
			for (SimulinkInPort inport : chart.getStateflowBlock().getInPorts()) {
				String portName = SimulinkUtils.getStateflowInport(inport).getName();
				compareSignalAndPortName(inport.getSignalName(), portName,
						inport.getLine());
			}
			for (SimulinkOutPort outport : chart.getStateflowBlock().getOutPorts()) {
				// This parameter can be absent. A null port name never equals a non-empty signal
				// name, so it yields a finding.
				String portName = outport
						.getParameter("PropagatedSignals");
				// An out-port can feed several lines, but only its first line is used to place the
				// finding.
				compareSignalAndPortName(outport.getSignalName(), portName,
						outport.getFirstLine());
			}
		}
	}

	/**
	 * Compares the name of a signal and a port, creating a finding if they are different
	 */
	private void compareSignalAndPortName(String signalName, String portName,
			SimulinkLine line) {
		// A finding needs a line to attach to, and null or empty signal names are exempt. For
		// example, signal "speed" on port "spd" gives a finding, while signal "" on port "spd"
		// gives none.
		if (line != null && signalName != null && !signalName.equals("")
				&& !signalName.equals(portName)) {
			context.createFindingForSimulinkLine(
					"Name of the signal " + MarkupUtils.formatAsSourceCode(signalName)
							+ " differs from name of the connected Stateflow port "
							+ MarkupUtils.formatAsSourceCode(portName),
					line, null);
		}
	}
}
