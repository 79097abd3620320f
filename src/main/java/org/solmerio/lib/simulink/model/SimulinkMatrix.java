package org.solmerio.lib.simulink.model;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

/** The dimensions of a signal: one size per dimension, e.g. <code>[2,3]</code> for a 2x3 matrix. */
public class SimulinkMatrix implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The size of each dimension. */
	private final List<Integer> dimensions;

	/** Constructor. */
	public SimulinkMatrix(List<Integer> dimensions) {
		this.dimensions = List.copyOf(dimensions);
	}

	/** Returns the dimensions as Simulink writes them, e.g. <code>[2,3]</code>. */
	public String toDimensionFormat() {
		return dimensions.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]"));
	}

	/** Returns the dimension format. */
	@Override
	public String toString() {
		return toDimensionFormat();
	}
}
