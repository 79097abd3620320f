package org.solmerio.lib.simulink.util;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.SimulinkBlock;

/** Utilities for buses. */
public final class SimulinkBusUtils {

	/** Returns whether the block is an Inport or Outport block for a bus element (parameter <code>IsBusElementPort</code>). */
	public static boolean isBusElementPort(SimulinkBlock block) {
		return (block.isOfType("Inport") || block.isOfType("Outport"))
				&& "on".equals(block.getParameter("IsBusElementPort"));
	}

	/** Prevents instantiation. */
	private SimulinkBusUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
