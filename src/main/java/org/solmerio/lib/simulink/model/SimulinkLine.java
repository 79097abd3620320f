package org.solmerio.lib.simulink.model;

/**
 * A signal line from an output port to an input port, contained in a system (a subsystem or the model). A branched
 * line of the model file is one line per destination. Either port is <code>null</code> for an unconnected end.
 */
public class SimulinkLine extends ParameterizedElement {

	/** The system the line is drawn in. */
	private final SimulinkBlock container;

	/** The source port, <code>null</code> if the line's start is unconnected. */
	private final SimulinkOutPort srcPort;

	/** The destination port, <code>null</code> if the line's end is unconnected. */
	private final SimulinkInPort dstPort;

	/** Creates the line and connects it to its ports and its container. */
	public SimulinkLine(SimulinkBlock container, SimulinkOutPort srcPort, SimulinkInPort dstPort) {
		this.container = container;
		this.srcPort = srcPort;
		this.dstPort = dstPort;
		if (srcPort != null) {
			srcPort.addLine(this);
		}
		if (dstPort != null) {
			dstPort.setLine(this);
		}
		container.addLine(this);
	}

	/** Returns the system the line is drawn in. */
	public SimulinkBlock getContainer() {
		return container;
	}

	/** Returns the source port, <code>null</code> if the line's start is unconnected. */
	public SimulinkOutPort getSrcPort() {
		return srcPort;
	}

	/** Returns the destination port, <code>null</code> if the line's end is unconnected. */
	public SimulinkInPort getDstPort() {
		return dstPort;
	}

	/** Returns the signal name, <code>null</code> if the line has none. */
	public String getName() {
		String name = getParameter("Name");
		if (name == null || name.isEmpty()) {
			return null;
		}
		return name;
	}

	/** Lines fall back to the model's line defaults. */
	@Override
	protected String getDefaultParameter(String name) {
		return container.getModel().getLineParameterDefault(name);
	}

	/** Returns e.g. <code>Model/Gain:1-&gt;Model/Out:1</code>. */
	@Override
	public String toString() {
		return srcPort + "->" + dstPort;
	}
}
