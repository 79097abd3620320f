package org.solmerio.lib.simulink.model;

/** An input port of a block; at most one line ends at it. */
public class SimulinkInPort extends SimulinkPortBase {

	/** The line ending at the port, <code>null</code> if none. */
	private SimulinkLine line;

	/** Constructor. */
	public SimulinkInPort(SimulinkBlock block, String index) {
		super(block, index);
	}

	/** Returns the line ending at the port, <code>null</code> if none. */
	public SimulinkLine getLine() {
		return line;
	}

	/** Sets the line ending at the port. */
	/* package */ void setLine(SimulinkLine line) {
		this.line = line;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isConnected() {
		return line != null && line.getSrcPort() != null;
	}

	/** {@inheritDoc} */
	@Override
	public String getSignalName() {
		if (line == null) {
			return null;
		}
		return line.getName();
	}

	/** Returns whether this is the enable port of a conditional subsystem. */
	public boolean isEnablePort() {
		return "enable".equals(getIndex());
	}

	/** Returns whether this is the trigger port of a conditional subsystem. */
	public boolean isTriggerPort() {
		return "trigger".equals(getIndex());
	}
}
