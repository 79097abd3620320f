package org.solmerio.lib.simulink.model.datahandler.simulink;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.SimulinkBlock;

/** Utilities for the names of blocks. */
public final class SimulinkBlockNameUtils {

	/**
	 * Returns whether the block still has the name the library browser gives blocks of its type when they are
	 * added (e.g. <code>Unit Delay</code> or <code>Gain1</code>), see {@link SimulinkBlock#hasDefaultName()}.
	 */
	public static boolean hasNameUsedByLibraryExplorer(SimulinkBlock block) {
		return block.hasDefaultName();
	}

	/** Prevents instantiation. */
	private SimulinkBlockNameUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
