package org.solmerio.lib.simulink.model.datahandler.simulink;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkOutPort;

/** Utilities for the layout of lines. */
public final class SimulinkLineLayoutUtils {

	/**
	 * Returns the label shown on the line: its name if it has one, else the propagated signal name in angle brackets
	 * if its source port shows propagated signals (parameter <code>ShowPropagatedSignals</code>); <code>null</code> if
	 * the line shows no label.
	 */
	public static String determineLineLabelText(SimulinkLine line) {
		if (line.getName() != null) {
			return line.getName();
		}
		SimulinkOutPort port = line.getSrcPort();
		if (port != null && "on".equals(port.getParameter("ShowPropagatedSignals"))) {
			String propagated = port.getParameter("PropagatedSignals");
			return "<" + (propagated == null ? "" : propagated) + ">";
		}
		return null;
	}

	/** Prevents instantiation. */
	private SimulinkLineLayoutUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
