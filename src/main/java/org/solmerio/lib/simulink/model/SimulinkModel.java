package org.solmerio.lib.simulink.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * A Simulink model or library, read from one file. It is the root block: its sub-blocks and lines are the top-level
 * system's. It keeps the defaults of the file (block parameter defaults by block type, block and line defaults)
 * that blocks and lines fall back to.
 */
public class SimulinkModel extends SimulinkBlock {

	/** Key of the defaults that apply to blocks of all types. */
	private static final String ALL_BLOCK_TYPES = "";

	/** The uniform path of the file. */
	private final String uniformPath;

	/** Whether the file is a library. */
	private final boolean isLibrary;

	/** The block parameter defaults by parameter name, by block type ({@link #ALL_BLOCK_TYPES} for all types). */
	private final Map<String, Map<String, String>> blockParameterDefaults = new HashMap<>();

	/** The line parameter defaults by name. */
	private final Map<String, String> lineParameterDefaults = new HashMap<>();

	/** The Stateflow machine, <code>null</code> if the model has no Stateflow charts. */
	private StateflowMachine stateflowMachine;

	/** Constructor. */
	public SimulinkModel(String uniformPath, boolean isLibrary) {
		super(null);
		this.uniformPath = uniformPath;
		this.isLibrary = isLibrary;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns whether the file is a library. */
	public boolean isLibrary() {
		return isLibrary;
	}

	/** Returns <code>Library</code> for a library, else <code>Model</code>. */
	@Override
	public String getType() {
		if (isLibrary) {
			return "Library";
		}
		return "Model";
	}

	/** Returns the model's name. */
	@Override
	public String getId() {
		return getName().replace("/", "//");
	}

	/** {@inheritDoc} */
	@Override
	public SimulinkModel getModel() {
		return this;
	}

	/** Returns the Stateflow machine, <code>null</code> if the model has no Stateflow charts. */
	public StateflowMachine getStateflowMachine() {
		return stateflowMachine;
	}

	/** Sets the Stateflow machine. */
	public void setStateflowMachine(StateflowMachine stateflowMachine) {
		this.stateflowMachine = stateflowMachine;
	}

	/** Sets a default of a block parameter for blocks of the given type (all types if <code>null</code>). */
	public void setBlockParameterDefault(String blockType, String name, String value) {
		blockParameterDefaults.computeIfAbsent(blockType == null ? ALL_BLOCK_TYPES : blockType, type -> new HashMap<>())
				.put(name, value);
	}

	/** Returns the default of a block parameter for blocks of the given type, <code>null</code> if none. */
	public String getBlockParameterDefault(String blockType, String name) {
		String value = blockParameterDefaults.getOrDefault(blockType, Map.of()).get(name);
		if (value != null) {
			return value;
		}
		return blockParameterDefaults.getOrDefault(ALL_BLOCK_TYPES, Map.of()).get(name);
	}

	/** Sets a default of a line parameter. */
	public void setLineParameterDefault(String name, String value) {
		lineParameterDefaults.put(name, value);
	}

	/** Returns the default of a line parameter, <code>null</code> if none. */
	public String getLineParameterDefault(String name) {
		return lineParameterDefaults.get(name);
	}

	/** Returns the lines of all systems of the model. */
	public List<SimulinkLine> getContainedLinesRecursively() {
		return getContainedLinesRecursively(true, true);
	}

	/**
	 * Returns the lines of the systems that {@link SimulinkUtils#listBlocksDepthFirst(SimulinkBlock, boolean, boolean)}
	 * lists with the given flags.
	 */
	public List<SimulinkLine> getContainedLinesRecursively(boolean followLinks, boolean lookUnderMasks) {
		return SimulinkUtils.listBlocksDepthFirst(this, followLinks, lookUnderMasks).stream()
				.flatMap(block -> block.getContainedLines().stream()).collect(Collectors.toList());
	}

	/** Model parameters have no defaults. */
	@Override
	protected String getDefaultParameter(String name) {
		return null;
	}
}
