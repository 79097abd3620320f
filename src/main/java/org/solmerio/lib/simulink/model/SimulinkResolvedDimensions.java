package org.solmerio.lib.simulink.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class represents a dimensions map. It keeps track of previously
 * resolved dimensions of the output ports of {@link SimulinkBlock}s. The
 * block's SID is used as key in the map. When setting the dimension of a block
 * with multiple output ports without giving a port, the same dimension is
 * saved for all ports. The map uses the SID of the block as the key when the
 * block has at most one output port, and the SID + ":" + port number when it
 * has several.
 */
public class SimulinkResolvedDimensions implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Separator for port index and block SID */
	private static final String PORT_SEPARATOR = ":";

	/** Mapping of block output ports to the respective dimensions. */
	private final Map<String, String> dimensionalities = new HashMap<>();

	/** Logging */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set the dimension of the given block, for all output ports.
	 */
	public void setDimensionality(SimulinkBlock block, SimulinkMatrix matrix) {

		// Only the dimension-format string is stored, so every getter builds a new matrix from
		// that string.
		String dimension = matrix.toDimensionFormat();

		LOGGER.debug("block " + block.getParameter("SID") + " of model "
				+ block.getModel().getName() + " is set to " + dimension);
		// Same key rule as the data type map: "SID:index" per port for two or more output ports,
		// and the bare SID otherwise.
		if (block.getOutPorts().size() > 1) {
			for (SimulinkOutPort outPort : block.getOutPorts()) {
				String key = getKey(block, outPort.getIndex());
				dimensionalities.put(key, dimension);
			}
			return;
		}

		String key = getKey(block);

		dimensionalities.put(key, dimension);
	}

	/**
	 * Set dimensions for a specific port of a block.
	 */
	public void setDimensionality(SimulinkBlock block, String portIndex, SimulinkMatrix matrix) {
		String dimension = matrix.toDimensionFormat();

		LOGGER.debug("block " + block.getParameter("SID") + getPortSeparator() + portIndex
				+ " of model " + block.getModel().getName() + " is set to " + dimension);
		String key;
		// The port index only counts with several output ports. With one port, "5" and port "3"
		// both store under "5".
		if (block.getOutPorts().size() > 1) {
			key = getKey(block, portIndex);
		} else {
			key = getKey(block);
		}

		dimensionalities.put(key, dimension);
	}

	/**
	 * Returns the dimensions of the given portIndex of the given block.
	 */
	public SimulinkMatrix getDimensionality(SimulinkBlock block, String index) {
		String key;
		if (block.getOutPorts().size() > 1) {
			key = getKey(block, index);
		} else {
			key = getKey(block);
		}
		// A missing key passes null to the factory, so what this returns then is whatever the
		// factory gives for null.
		return SimulinkMatrixFactory.createMatrixFromDimensions(dimensionalities.get(key));

	}

	/**
	 * Returns all different output dimensions of the ports of a block.
	 */
	public List<SimulinkMatrix> getDimensionalityForAllPorts(SimulinkBlock block) {
		UnmodifiableCollection<SimulinkOutPort> outPorts = block.getOutPorts();
		List<SimulinkMatrix> dimensions = new ArrayList<>();
		// A list, not a set: equal dimensions are kept once per port in out-port iteration order,
		// and unresolved ports are skipped.
		if (outPorts.size() > 1) {
			for (SimulinkOutPort outPort : outPorts) {
				String key = getKey(block, outPort.getIndex());
				String dimension = dimensionalities.get(key);
				if (dimension != null) {
					dimensions.add(SimulinkMatrixFactory.createMatrixFromDimensions(dimensionalities.get(key)));
				}
			}
		} else {
			String key = getKey(block);
			String dimension = dimensionalities.get(key);
			if (dimension != null) {
				dimensions.add(SimulinkMatrixFactory.createMatrixFromDimensions(dimension));
			}
		}

		return dimensions;
	}

	/**
	 * Returns all different input dimensions of a block. The input
	 * dimensionalities of a block are the output dimensions of its direct
	 * predecessor.
	 */
	public List<SimulinkMatrix> getInputDimensionalities(SimulinkBlock block) {
		List<SimulinkMatrix> inputDimensions = new ArrayList<>();
		// One entry per incoming line with a resolved source dimension, duplicates included. Lines
		// without a source port are skipped.
		for (SimulinkLine line : block.getInLines()) {
			SimulinkOutPort port = line.getSrcPort();
			if (port == null) {
				continue;
			}
			SimulinkBlock predecessor = port.getBlock();
			String portIndex = port.getIndex();

			SimulinkMatrix inputMatrix = getDimensionality(predecessor, portIndex);
			if (inputMatrix != null) {
				inputDimensions.add(inputMatrix);
			}
		}
		return inputDimensions;
	}

	/**
	 * Returns the first input dimension found connected to the given port number.
	 * Since each input port can only have one connected line, there should only be
	 * one connected line.
	 */
	public SimulinkMatrix getInputDimensionality(SimulinkBlock block, String portNumber) {
		// Each missing link (no such port, no line, no source port) yields null.
		SimulinkInPort inPort = block.getInPort(portNumber);
		if (inPort == null) {
			return null;
		}
		SimulinkLine line = inPort.getLine();
		if (line == null) {
			return null;
		}
		SimulinkOutPort outPort = line.getSrcPort();
		if (outPort == null) {
			return null;
		}
		SimulinkBlock predecessor = outPort.getBlock();

		return getDimensionality(predecessor, outPort.getIndex());
	}

	/**
	 * Return the set of dimension objects of the given block's input on the given
	 * portNumbers.
	 */
	public List<SimulinkMatrix> getInputDimensions(SimulinkBlock block, Set<String> portNumbers) {
		// The order follows iteration of the given set, and null results are dropped, so the list
		// can be shorter than portNumbers.
		return portNumbers.stream().map(portNumber -> getInputDimensionality(block, portNumber))
				.filter(Objects::nonNull).collect(Collectors.toList());
	}

	/**
	 * Returns true if the map contains dimensions for the given block.
	 */
	public boolean contains(SimulinkBlock block) {
		// Checks only the bare SID, which the setters write only for blocks with at most one
		// output port.
		String key = getKey(block);
		return dimensionalities.containsKey(key);
	}

	/**
	 * Returns true if the map contains dimensions for a specific port of a block.
	 */
	public boolean contains(SimulinkBlock block, String index) {
		String key;
		// Same branch as the setters, so the index is ignored for blocks with zero or one output
		// ports.
		if (block.getOutPorts().size() <= 1) {
			key = getKey(block);
		} else {
			key = getKey(block, index);
		}
		return dimensionalities.containsKey(key);
	}

	/**
	 * Returns the key of the given block, which is its SID.
	 */
	private static String getKey(SimulinkBlock block) {
		// Unlike the data type map, a model is keyed by its SID parameter here as well.
		return block.getParameter("SID");
	}

	/**
	 * Returns the SID of the given block with the port number as suffix.
	 */
	private static String getKey(SimulinkBlock block, String portNumber) {
		return getKey(block) + getPortSeparator() + portNumber;
	}

	/**
	 * Returns the default string that distinguishes port indices from SIDs
	 */
	public static String getPortSeparator() {
		return PORT_SEPARATOR;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		String fieldSeparator = "\t";

		builder.append("block").append(fieldSeparator);
		builder.append("dimension").append(StringUtils.LINE_SEPARATOR);

		// HashMap iteration order, so the row order is unspecified.
		for (Map.Entry<String, String> entry : dimensionalities.entrySet()) {
			builder.append(entry.getKey()).append(fieldSeparator);
			builder.append(entry.getValue()).append(StringUtils.LINE_SEPARATOR);

		}

		return builder.toString();
	}
}
