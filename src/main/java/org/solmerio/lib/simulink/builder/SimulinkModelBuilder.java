package org.solmerio.lib.simulink.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.simulink.model.ParameterizedElement;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.model.stateflow.StateflowJunction;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Builds a {@link SimulinkModel} from the sections of a model file: the <code>Model</code> (or <code>Library</code>)
 * section with its defaults (<code>BlockDefaults</code>, <code>BlockParameterDefaults</code>,
 * <code>LineDefaults</code>) and its <code>System</code> of blocks (<code>Block</code>, with nested
 * <code>System</code> and <code>Port</code> sections) and lines (<code>Line</code>, with nested
 * <code>Branch</code>es), and the <code>Stateflow</code> section (machine, charts, states, junctions, transitions,
 * data), whose charts are linked to the chart blocks by their path.
 */
public class SimulinkModelBuilder {

	/**
	 * The port kinds of the parameter <code>Ports</code>, in order: in, out, enable, trigger, state, left and right
	 * connection, if-action, reset. Connection and reset ports are not modelled (<code>null</code>).
	 */
	private static final String[] PORT_KINDS = { "in", "out", "enable", "trigger", "state", null, null, "ifaction",
			null };

	/** The model being built. */
	private final SimulinkModel model;

	/** The paths (relative to the model) of the blocks holding Stateflow charts. */
	private final Set<String> chartPaths = new HashSet<>();

	/** The Stateflow objects by id. */
	private final Map<String, Object> stateflowObjects = new HashMap<>();

	/** Constructor. */
	private SimulinkModelBuilder(String uniformPath, boolean isLibrary) {
		model = new SimulinkModel(uniformPath, isLibrary);
	}

	/** Builds the model of the given file, parsed into its sections. */
	public static SimulinkModel buildModel(String uniformPath, ModelFileSection file)
			throws SimulinkModelBuildingException {
		ModelFileSection modelSection = file.getSection("Model");
		boolean isLibrary = modelSection == null;
		if (isLibrary) {
			modelSection = file.getSection("Library");
		}
		if (modelSection == null) {
			throw new SimulinkModelBuildingException(uniformPath + " has no Model or Library section");
		}
		SimulinkModelBuilder builder = new SimulinkModelBuilder(uniformPath, isLibrary);
		ModelFileSection stateflow = file.getSection("Stateflow");
		if (stateflow != null) {
			stateflow.getSections("chart").forEach(chart -> builder.chartPaths.add(chart.getParameter("name")));
			stateflow.getSections("instance")
					.forEach(instance -> builder.chartPaths.add(instance.getParameter("name")));
		}
		builder.buildModelSection(modelSection);
		if (stateflow != null) {
			builder.buildStateflow(stateflow);
		}
		return builder.model;
	}

	/** Reads the model's parameters, defaults and top-level system. */
	private void buildModelSection(ModelFileSection section) throws SimulinkModelBuildingException {
		section.getParameters().forEach(model::setParameter);
		for (ModelFileSection defaults : section.getSections("BlockDefaults")) {
			defaults.getParameters().forEach((name, value) -> model.setBlockParameterDefault(null, name, value));
		}
		for (ModelFileSection defaults : section.getSections("BlockParameterDefaults")) {
			for (ModelFileSection block : defaults.getSections("Block")) {
				String type = block.getParameter("BlockType");
				block.getParameters().forEach((name, value) -> model.setBlockParameterDefault(type, name, value));
			}
		}
		for (ModelFileSection defaults : section.getSections("LineDefaults")) {
			defaults.getParameters().forEach(model::setLineParameterDefault);
		}
		ModelFileSection system = section.getSection("System");
		if (system == null) {
			throw new SimulinkModelBuildingException(model.getUniformPath() + " has no System section");
		}
		if (model.getName() == null) {
			String fileName = model.getUniformPath().substring(model.getUniformPath().lastIndexOf('/') + 1);
			model.setParameter("Name", Objects.requireNonNullElse(system.getParameter("Name"),
					fileName.replaceFirst("\\.[^.]*$", "")));
		}
		buildSystem(model, system, "");
	}

	/** Adds the blocks and lines of a system section to the given block; path is the block's path in the model. */
	private void buildSystem(SimulinkBlock parent, ModelFileSection system, String path)
			throws SimulinkModelBuildingException {
		Map<String, SimulinkBlock> blocksByName = new HashMap<>();
		for (ModelFileSection blockSection : system.getSections("Block")) {
			String name = blockSection.getParameter("Name");
			if (name == null) {
				throw new SimulinkModelBuildingException("Block without name in " + parent.getId());
			}
			String blockPath = path + name.replace("/", "//");
			SimulinkBlock block;
			if ("SubSystem".equals(blockSection.getParameter("BlockType")) && chartPaths.contains(blockPath)) {
				block = new StateflowBlock(parent);
			} else {
				block = new SimulinkBlock(parent);
			}
			blockSection.getParameters().forEach(block::setParameter);
			blocksByName.put(name, block);
			createPorts(block);
			List<ModelFileSection> outPortSections = blockSection.getSections("Port");
			for (int i = 0; i < outPortSections.size(); i++) {
				ModelFileSection portSection = outPortSections.get(i);
				String index = portSection.getParameters().getOrDefault("PortNumber", String.valueOf(i + 1));
				SimulinkOutPort port = block.obtainOutPort(index);
				portSection.getParameters().forEach(port::setParameter);
			}
			ModelFileSection subSystem = blockSection.getSection("System");
			if (subSystem != null) {
				buildSystem(block, subSystem, blockPath + "/");
			}
		}
		for (ModelFileSection lineSection : system.getSections("Line")) {
			SimulinkOutPort srcPort = null;
			SimulinkBlock srcBlock = blocksByName.get(lineSection.getParameter("SrcBlock"));
			if (srcBlock != null && lineSection.getParameter("SrcPort") != null) {
				srcPort = srcBlock.obtainOutPort(lineSection.getParameter("SrcPort"));
			}
			buildLineDestinations(parent, blocksByName, srcPort, lineSection, new HashMap<>());
		}
	}

	/**
	 * Creates one line per destination of a line section or branch: its own destination, or, if it has none, those
	 * of its branches; a section without either gives one line with an unconnected end. The parameters of the
	 * enclosing sections apply to each line, overridden by the branch's own.
	 */
	private static void buildLineDestinations(SimulinkBlock parent, Map<String, SimulinkBlock> blocksByName,
			SimulinkOutPort srcPort, ModelFileSection section, Map<String, String> inheritedParameters) {
		Map<String, String> parameters = new HashMap<>(inheritedParameters);
		parameters.putAll(section.getParameters());
		List<ModelFileSection> branches = section.getSections("Branch");
		if (section.getParameter("DstBlock") == null && !branches.isEmpty()) {
			branches.forEach(branch -> buildLineDestinations(parent, blocksByName, srcPort, branch, parameters));
			return;
		}
		SimulinkBlock dstBlock = blocksByName.get(section.getParameter("DstBlock"));
		String dstPort = section.getParameter("DstPort");
		SimulinkLine line = new SimulinkLine(parent, srcPort,
				dstBlock == null || dstPort == null ? null : dstBlock.obtainInPort(dstPort));
		parameters.forEach(line::setParameter);
	}

	/** Creates the block's ports as its parameter <code>Ports</code> (or its type's default) gives them. */
	private static void createPorts(SimulinkBlock block) throws SimulinkModelBuildingException {
		String ports = block.getParameter("Ports");
		if (ports == null || ports.replaceAll("[\\[\\]\\s]", "").isEmpty()) {
			return;
		}
		String[] counts = ports.replaceAll("[\\[\\]\\s]", "").split("[,;]");
		for (int kind = 0; kind < counts.length && kind < PORT_KINDS.length; kind++) {
			if (!counts[kind].matches("\\d+")) {
				throw new SimulinkModelBuildingException("Invalid ports " + ports + " of block " + block.getId());
			}
			int count = Integer.parseInt(counts[kind]);
			for (int number = 1; number <= count && PORT_KINDS[kind] != null; number++) {
				switch (PORT_KINDS[kind]) {
				case "in" -> block.obtainInPort(String.valueOf(number));
				case "out" -> block.obtainOutPort(String.valueOf(number));
				case "state" -> block.obtainOutPort("state");
				default -> block.obtainInPort(PORT_KINDS[kind]);
				}
			}
		}
	}

	/**
	 * Builds the Stateflow objects. A node's parent is the first number of its <code>treeNode</code> (states) or
	 * <code>linkNode</code> (junctions, data); objects whose parent is not built yet are retried after the others.
	 */
	private void buildStateflow(ModelFileSection stateflow) throws SimulinkModelBuildingException {
		ModelFileSection machineSection = stateflow.getSection("machine");
		if (machineSection == null) {
			throw new SimulinkModelBuildingException(model.getUniformPath() + " has a Stateflow section without machine");
		}
		StateflowMachine machine = new StateflowMachine(model);
		register(machine, machineSection);
		for (ModelFileSection chartSection : stateflow.getSections("chart")) {
			SimulinkBlock block = findBlock(chartSection.getParameter("name"));
			if (block instanceof StateflowBlock stateflowBlock) {
				register(new StateflowChart(machine, stateflowBlock), chartSection);
			}
		}
		List<ModelFileSection> pending = new ArrayList<>(stateflow.getSections());
		boolean progress = true;
		while (progress) {
			progress = pending.removeIf(this::buildStateflowObject);
		}
	}

	/** Builds a state, junction, transition or data object if its chart and parent exist; returns whether it is done. */
	private boolean buildStateflowObject(ModelFileSection section) {
		Object chartObject = stateflowObjects.get(section.getParameter("chart"));
		Object parent = stateflowObjects.get(firstNumber(section.getParameter(
				section.getName().equals("state") ? "treeNode" : "linkNode")));
		StateflowState parentState = parent instanceof StateflowState state ? state : null;
		switch (section.getName()) {
		case "state", "junction" -> {
			if (!(chartObject instanceof StateflowChart chart) || parent == null) {
				return false;
			}
			register(section.getName().equals("state") ? new StateflowState(chart, parentState)
					: new StateflowJunction(chart, parentState), section);
		}
		case "transition" -> {
			Map<String, String> parameters = section.getFlattenedParameters();
			StateflowNodeBase src = (StateflowNodeBase) stateflowObjects.get(parameters.get("src.id"));
			StateflowNodeBase dst = (StateflowNodeBase) stateflowObjects.get(parameters.get("dst.id"));
			if (!(chartObject instanceof StateflowChart chart) || dst == null
					|| src == null && parameters.get("src.id") != null) {
				return false;
			}
			register(new StateflowTransition(chart, src, dst), section);
		}
		case "data" -> {
			if (parent == null) {
				return false;
			}
			StateflowData data = new StateflowData();
			register(data, section);
			if (parent instanceof StateflowMachine machine) {
				machine.addData(data);
			} else if (parent instanceof StateflowChart chart) {
				chart.addData(data);
			}
		}
		default -> {
			// other sections (machine, charts, instances, targets) are done or not modelled
		}
		}
		return true;
	}

	/** Sets the section's (flattened) parameters on the object and keeps it by its id. */
	private void register(ParameterizedElement element, ModelFileSection section) {
		section.getFlattenedParameters().forEach(element::setParameter);
		stateflowObjects.put(section.getParameter("id"), element);
	}

	/** Returns the block with the given path relative to the model, <code>null</code> if none. */
	private SimulinkBlock findBlock(String path) {
		String id = model.getId() + "/" + path;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (block.getId().equals(id)) {
				return block;
			}
		}
		return null;
	}

	/** Returns the first number of a number array such as <code>[2 0 0]</code>, <code>null</code> if none. */
	private static String firstNumber(String numbers) {
		if (numbers == null) {
			return null;
		}
		String[] parts = numbers.replaceAll("[\\[\\]]", " ").trim().split("[\\s,;]+");
		return parts[0].isEmpty() ? null : parts[0];
	}
}
