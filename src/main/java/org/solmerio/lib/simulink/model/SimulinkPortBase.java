package org.solmerio.lib.simulink.model;

/**
 * A port of a {@link SimulinkBlock}. Its index is the port number (<code>"1"</code>, <code>"2"</code>, …) or, for
 * special ports, their kind (<code>"enable"</code>, <code>"trigger"</code>, <code>"ifaction"</code>,
 * <code>"state"</code>).
 */
public abstract class SimulinkPortBase extends ParameterizedElement {

	/** The block the port belongs to. */
	private final SimulinkBlock block;

	/** The index. */
	private final String index;

	/** Constructor. */
	protected SimulinkPortBase(SimulinkBlock block, String index) {
		this.block = block;
		this.index = index;
	}

	/** Returns the block the port belongs to. */
	public SimulinkBlock getBlock() {
		return block;
	}

	/** Returns the index. */
	public String getIndex() {
		return index;
	}

	/** Returns whether a line is connected to the port. */
	public abstract boolean isConnected();

	/** Returns the name of the signal at the port: the name of its (first) line; <code>null</code> if none. */
	public abstract String getSignalName();

	/** Returns e.g. <code>Model/Gain:1</code>. */
	@Override
	public String toString() {
		return block.getId() + ":" + index;
	}
}
