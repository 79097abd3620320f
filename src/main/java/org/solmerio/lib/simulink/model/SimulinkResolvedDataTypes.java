package org.solmerio.lib.simulink.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class represents a data type map. It keeps track of previously resolved
 * data types of the output ports of {@link SimulinkBlock}s. The block's SID is
 * used as key in the map; for a {@link SimulinkModel} its uniform path is used
 * instead. When setting the data type of a block with multiple output ports
 * without giving a port, the same data type is saved for all ports. The map
 * uses the key of the block alone when the block has at most one output port,
 * and the key of the block + ":" + port number when it has several.
 */
public class SimulinkResolvedDataTypes implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Separator for port index and block SID */
	private static final String PORT_SEPARATOR = ":";

	/** Mapping of block output ports to the respective data type. */
	private final Map<String, String> resolvedDataTypes = new HashMap<>();

	/** Logging */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set the output data type of the given block, for all output ports.
	 */
	public void setOutputDataType(SimulinkBlock block, String dataType) {

		LOGGER.debug("block " + block.getParameter("SID") + " is set to " + dataType);

		// The key rule here must match every getter: with two or more output ports each port gets
		// its own "SID:index" entry, and with zero or one port only the bare key is written.
		if (block.getOutPorts().size() > 1) {
			for (SimulinkOutPort outPort : block.getOutPorts()) {
				String key = getKey(block, outPort.getIndex());
				resolvedDataTypes.put(key, dataType);
			}
			return;
		}
		String key = getKey(block);
		resolvedDataTypes.put(key, dataType);
	}

	/**
	 * Set the output data type of a specific port of a block.
	 */
	public void setOutputDataType(SimulinkBlock block, String portIndex, String dataType) {

		LOGGER.debug("block " + block.getParameter("SID") + getPortSeparator() + portIndex
				+ " is set to " + dataType);

		String key;
		// The port index only counts when the block has several output ports. For SID "12" and
		// port "1", the key is "12" with one port and "12:1" with three ports.
		if (block.getOutPorts().size() > 1) {
			key = getKey(block, portIndex);
		} else {
			key = getKey(block);
		}

		resolvedDataTypes.put(key, dataType);
	}

	/**
	 * Returns the data type of the given portIndex of the given block.
	 */
	public String getOutputDataType(SimulinkBlock block, String index) {
		String key;
		if (block.getOutPorts().size() > 1) {
			key = getKey(block, index);
		} else {
			key = getKey(block);
		}

		// Returns null when nothing has been resolved under the computed key.
		return resolvedDataTypes.get(key);
	}

	/**
	 * Returns all different output types of the ports of a block.
	 */
	public Set<String> getOutputTypesForAllPorts(SimulinkBlock block) {
		UnmodifiableCollection<SimulinkOutPort> outPorts = block.getOutPorts();
		Set<String> types = new HashSet<>();
		// Ports without a resolved type are skipped, so the set can be smaller than the port count
		// and is empty when nothing is resolved. Equal types collapse into one entry.
		if (outPorts.size() > 1) {
			for (SimulinkOutPort outPort : outPorts) {
				String key = getKey(block, outPort.getIndex());
				String type = resolvedDataTypes.get(key);
				if (type != null) {
					types.add(resolvedDataTypes.get(key));
				}
			}
		} else {
			String key = getKey(block);
			String type = resolvedDataTypes.get(key);
			if (type != null) {
				types.add(type);
			}
		}

		return types;
	}

	/**
	 * Returns the set of output types by a portName, as String.
	 */
	public Map<String, String> getOutputTypesByPortName(SimulinkBlock block) {
		Map<String, String> portTypes = new HashMap<>();
		UnmodifiableCollection<SimulinkOutPort> outPorts = block.getOutPorts();
		if (outPorts.isEmpty()) {
			return Collections.emptyMap();
		}

		// The single port is always reported under "1", whatever its own index, because only the
		// bare key was stored for it.
		if (outPorts.size() == 1) {
			String key = getKey(block);
			String type = resolvedDataTypes.get(key);
			if (type != null) {
				portTypes.put("1", type);
			}
		} else {
			for (SimulinkOutPort outPort : outPorts) {
				String key = getKey(block, outPort.getIndex());
				String type = resolvedDataTypes.get(key);
				if (type != null) {
					portTypes.put(outPort.getIndex(), type);
				}
			}
		}

		return portTypes;
	}

	/**
	 * Returns the set of Input types by a portName, as String.
	 */
	public Map<String, String> getInputTypesByPortName(SimulinkBlock block) {
		Map<String, String> portTypes = new HashMap<>();
		UnmodifiableCollection<SimulinkInPort> inPorts = block.getInPorts();
		if (inPorts.isEmpty()) {
			return Collections.emptyMap();
		}

		// Looks in the same map as the output methods, using in-port indices as the suffix. A
		// block with a single in port is reported under "1".
		if (inPorts.size() != 1) {
			for (SimulinkInPort inPort : inPorts) {
				String key = getKey(block, inPort.getIndex());

				String type = resolvedDataTypes.get(key);
				if (type != null) {
					portTypes.put(inPort.getIndex(), resolvedDataTypes.get(key));
				}
			}
		} else {
			String key = getKey(block);
			String type = resolvedDataTypes.get(key);
			if (type != null) {
				portTypes.put("1", type);
			}
		}

		return portTypes;
	}

	/**
	 * Returns all different input types of a block. The input type of a block is
	 * the output type of its direct predecessor.
	 */
	public Set<String> getInputDataTypes(SimulinkBlock block) {
		Set<String> inputTypes = new HashSet<>();
		for (SimulinkLine line : block.getInLines()) {
			SimulinkOutPort port = line.getSrcPort();
			// Lines without a source port are skipped instead of failing.
			if (port == null) {
				continue;
			}
			SimulinkBlock predecessor = port.getBlock();
			String portIndex = port.getIndex();

			// The predecessor's output type is looked up with the same key rule, so a single-port
			// predecessor matches for any index.
			String inputType = getOutputDataType(predecessor, portIndex);
			if (inputType != null) {
				inputTypes.add(inputType);
			}
		}
		return inputTypes;
	}

	/**
	 * Returns the first input type found connected to the given port number. Since
	 * each input port can only have one connected line, there should only be one
	 * connected line.
	 */
	public String getInputDataType(SimulinkBlock block, String portNumber) {
		// Each missing link (no such port, no line, no source port) yields null rather than an
		// exception.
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

		return getOutputDataType(predecessor, outPort.getIndex());
	}

	/**
	 * Return the set of data type objects of the given block's input on the given
	 * portNumbers.
	 */
	public Set<String> getInputDataTypes(SimulinkBlock block, Set<String> portNumbers) {
		// Ports with no resolved type are dropped and equal types collapse, so the result can hold
		// fewer entries than portNumbers.
		return portNumbers.stream().map(portNumber -> getInputDataType(block, portNumber)).filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	/**
	 * Returns true if the map contains data types for the given block.
	 */
	public boolean contains(SimulinkBlock block) {
		// Checks only the bare key, which the setters write only for blocks with at most one
		// output port.
		String key = getKey(block);
		return resolvedDataTypes.containsKey(key);
	}

	/**
	 * Returns true if the map contains data types for a specific port of a block.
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
		return resolvedDataTypes.containsKey(key);
	}

	/**
	 * Returns the key of the given block. For a model the key is its uniform
	 * path, otherwise the SID will be used.
	 */
	private static String getKey(SimulinkBlock block) {
		// A model is keyed by its uniform path and every other block by its SID parameter.
		if (block instanceof SimulinkModel) {
			return ((SimulinkModel) block).getUniformPath();
		}

		return block.getParameter("SID");
	}

	/**
	 * Returns the key of the given block with the port number as suffix.
	 */
	private static String getKey(SimulinkBlock block, String portNumber) {
		// For example, SID "7" and port "2" give "7:2".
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
		builder.append("data type").append(StringUtils.LINE_SEPARATOR);

		// HashMap iteration order, so the row order is unspecified.
		for (Map.Entry<String, String> entry : resolvedDataTypes.entrySet()) {
			builder.append(entry.getKey()).append(fieldSeparator);
			builder.append(entry.getValue()).append(StringUtils.LINE_SEPARATOR);
		}

		return builder.toString();
	}

}
