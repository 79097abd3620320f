package org.solmerio.lib.simulink.model;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates {@link SimulinkMatrix} objects from dimension strings. */
public final class SimulinkMatrixFactory {

	/**
	 * Creates the matrix of a dimension string such as <code>[2,3]</code>, <code>[2 3]</code> or <code>4</code>;
	 * <code>null</code> for <code>null</code> or a string that holds no whole sizes.
	 */
	public static SimulinkMatrix createMatrixFromDimensions(String dimensions) {
		if (dimensions == null) {
			return null;
		}
		List<Integer> sizes = new ArrayList<>();
		for (String part : dimensions.replaceAll("[\\[\\]]", " ").trim().split("[\\s,;]+")) {
			if (!part.matches("-?\\d+")) {
				return null;
			}
			sizes.add(Integer.valueOf(part));
		}
		return new SimulinkMatrix(sizes);
	}

	/** Prevents instantiation. */
	private SimulinkMatrixFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
