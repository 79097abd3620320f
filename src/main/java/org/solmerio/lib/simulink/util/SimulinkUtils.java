package org.solmerio.lib.simulink.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.datahandler.ESimulinkBlockType;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/** Utilities for navigating and classifying the blocks of Simulink models. */
public final class SimulinkUtils {

	/** The Stateflow chart parameter value for MATLAB as action language (C is the default). */
	private static final String ACTION_LANGUAGE_MATLAB = "2";

	/** Returns the block and all blocks below it, each before its sub-blocks, following links and looking under masks. */
	public static List<SimulinkBlock> listBlocksDepthFirst(SimulinkBlock block) {
		return listBlocksDepthFirst(block, true, true);
	}

	/**
	 * Returns the block and the blocks below it, each before its sub-blocks. The contents of library links are listed
	 * only if <code>followLinks</code> is set, those of masked subsystems (Stateflow charts included) only if
	 * <code>lookUnderMasks</code> is set.
	 */
	public static List<SimulinkBlock> listBlocksDepthFirst(SimulinkBlock block, boolean followLinks,
			boolean lookUnderMasks) {
		List<SimulinkBlock> blocks = new ArrayList<>();
		collectBlocks(block, followLinks, lookUnderMasks, blocks);
		return blocks;
	}

	/** Adds the block and the blocks below it to the list (see {@link #listBlocksDepthFirst(SimulinkBlock, boolean, boolean)}). */
	private static void collectBlocks(SimulinkBlock block, boolean followLinks, boolean lookUnderMasks,
			List<SimulinkBlock> blocks) {
		blocks.add(block);
		boolean isRoot = blocks.size() == 1;
		if (!isRoot && (!followLinks && isLibrary(block) || !lookUnderMasks && isMaskedSubsystem(block))) {
			return;
		}
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			collectBlocks(subBlock, followLinks, lookUnderMasks, blocks);
		}
	}

	/** Returns the blocks of the given types that {@link #listBlocksDepthFirst(SimulinkBlock, boolean, boolean)} lists. */
	public static List<SimulinkBlock> listBlocksOfTypesDepthFirst(SimulinkBlock block, Set<String> types,
			boolean followLinks, boolean lookUnderMasks) {
		return listBlocksDepthFirst(block, followLinks, lookUnderMasks).stream()
				.filter(subBlock -> types.contains(subBlock.getType())).collect(Collectors.toList());
	}

	/** Returns the block's type; for a library link the type of the linked block (its source type). */
	public static ESimulinkBlockType determineBlockType(SimulinkBlock block) {
		if (block.isOfType("Reference")) {
			return ESimulinkBlockType.fromSimulinkType(block.getSourceType());
		}
		return ESimulinkBlockType.fromSimulinkType(block.getType());
	}

	/** Returns whether the block is an Inport block (or a duplicate of one, an <code>InportShadow</code>). */
	public static boolean isInport(SimulinkBlock block) {
		return block.isOfType("Inport") || block.isOfType("InportShadow");
	}

	/** Returns whether the block is an Outport block. */
	public static boolean isOutport(SimulinkBlock block) {
		return block.isOfType("Outport");
	}

	/** Returns whether the block links to a library block (a <code>Reference</code> or a block naming its source). */
	public static boolean isLibrary(SimulinkBlock block) {
		return block.isOfType("Reference") || block.getDeclaredParameter("ReferenceBlock") != null
				|| block.getDeclaredParameter("SourceBlock") != null;
	}

	/** Returns whether the block is a subsystem with a mask (Stateflow chart blocks are masked). */
	public static boolean isMaskedSubsystem(SimulinkBlock block) {
		return block.isOfType("SubSystem")
				&& ("on".equals(block.getParameter("Mask")) || block.getParameter("MaskType") != null);
	}

	/**
	 * Returns whether the block is a subsystem that is executed as a unit: atomic, conditionally executed or a
	 * Stateflow chart.
	 */
	public static boolean isNonVirtualSubsystem(SimulinkBlock block) {
		return block.isOfType("SubSystem") && ("on".equals(block.getParameter("TreatAsAtomicUnit"))
				|| isConditionalSubsystem(block) || block instanceof StateflowBlock);
	}

	/** Returns whether the block is a subsystem containing an enable, trigger or action port block. */
	public static boolean isConditionalSubsystem(SimulinkBlock block) {
		return block.isOfType("SubSystem") && block.getSubBlocks().stream().anyMatch(subBlock -> subBlock
				.isOfType("EnablePort") || subBlock.isOfType("TriggerPort") || subBlock.isOfType("ActionPort"));
	}

	/** Returns whether blocks of the block's type face left by default (their default orientation is left). */
	public static boolean isBlockWithDefaultLeftOrientation(SimulinkBlock block) {
		return "left".equals(block.getModel().getBlockParameterDefault(block.getType(), "Orientation"));
	}

	/** Returns the block whose output drives the port, <code>null</code> if it is not connected. */
	public static SimulinkBlock getConnectedBlock(SimulinkInPort port) {
		if (port == null || port.getLine() == null || port.getLine().getSrcPort() == null) {
			return null;
		}
		return port.getLine().getSrcPort().getBlock();
	}

	/** Returns the blocks the port drives. */
	public static List<SimulinkBlock> getConnectedBlocks(SimulinkOutPort port) {
		return port.getLines().stream().map(SimulinkLine::getDstPort).filter(Objects::nonNull)
				.map(SimulinkInPort::getBlock).collect(Collectors.toList());
	}

	/** Returns the input port of the parent subsystem that an Inport block inside it stands for. */
	public static SimulinkInPort getInportFromSubsystemInportBlock(SimulinkBlock inportBlock) {
		return inportBlock.getParent().getInPort(Objects.requireNonNullElse(inportBlock.getParameter("Port"), "1"));
	}

	/** Returns the Inport block inside a Stateflow chart block that an input port of the block stands for. */
	public static SimulinkBlock getStateflowInport(SimulinkInPort port) {
		for (SimulinkBlock block : port.getBlock().getSubBlocks()) {
			if (block.isOfType("Inport")
					&& port.getIndex().equals(Objects.requireNonNullElse(block.getParameter("Port"), "1"))) {
				return block;
			}
		}
		return null;
	}

	/** Returns whether the chart's action language is C (the default; the other is MATLAB). */
	public static boolean hasActionLanguageC(StateflowChart chart) {
		return !ACTION_LANGUAGE_MATLAB.equals(chart.getParameter("actionLanguage"));
	}

	/** Returns whether the block is a Stateflow chart block whose action language is MATLAB. */
	public static boolean blockIsStateFlowBlockWithActionLanguageMatlab(SimulinkBlock block) {
		return block instanceof StateflowBlock stateflowBlock && stateflowBlock.getChart() != null
				&& !hasActionLanguageC(stateflowBlock.getChart());
	}

	/** Returns all transitions of the chart, nested ones included. */
	public static List<StateflowTransition> getAllTransitions(StateflowChart chart) {
		return new ArrayList<>(chart.getTransitions());
	}

	/** Returns whether the uniform path names a Simulink model file ({@code .mdl} or {@code .slx}). */
	public static boolean isSimulinkModelPath(String uniformPath) {
		String lowerCasePath = uniformPath.toLowerCase(Locale.ROOT);
		return lowerCasePath.endsWith(".mdl") || lowerCasePath.endsWith(".slx");
	}

	/**
	 * Returns the names of the parameters in the model's workspace. Model files keep the workspace as binary MAT
	 * data, which the reader does not read, so a model read from a file has none.
	 */
	public static List<String> getSimulinkParameterNames(SimulinkModel model) {
		return List.of();
	}

	/** Returns the names of the entries of the given type in the dictionaries. */
	public static Set<String> getAllNamesOfDictionaryType(Collection<SimulinkDataDictionary> dictionaries,
			Class<? extends ISimulinkDataDictionaryEntry> type) {
		return dictionaries.stream().flatMap(dictionary -> dictionary.getEntries().stream()).filter(type::isInstance)
				.map(ISimulinkDataDictionaryEntry::getName).collect(Collectors.toSet());
	}

	/**
	 * Returns whether the block is a MATLAB Function block: a Stateflow block (parameter <code>SFBlockType</code>
	 * <code>MATLAB Function</code>) whose chart is a MATLAB chart (chart parameter <code>type</code>
	 * <code>EML_CHART</code>).
	 */
	public static boolean isMatlabFunctionBlock(SimulinkBlock block) {
		return block instanceof StateflowBlock stateflowBlock
				&& ("MATLAB Function".equals(block.getParameter("SFBlockType")) || stateflowBlock.getChart() != null
						&& "EML_CHART".equals(stateflowBlock.getChart().getParameter("type")));
	}

	/**
	 * Returns the MATLAB code of a Stateflow block: the scripts (parameter <code>eml.script</code>) of the states
	 * of its chart that hold MATLAB functions, in chart order; none for other blocks.
	 */
	public static List<String> extractMatlabScriptsFromBlock(SimulinkBlock block) {
		List<String> scripts = new ArrayList<>();
		if (block instanceof StateflowBlock stateflowBlock && stateflowBlock.getChart() != null) {
			collectScripts(stateflowBlock.getChart().getNodes(), scripts);
		}
		return scripts;
	}

	/** Adds the MATLAB scripts of the given nodes and the nodes inside them to the list. */
	private static void collectScripts(Collection<StateflowNodeBase> nodes, List<String> scripts) {
		for (StateflowNodeBase node : nodes) {
			if (node.getParameter("eml.script") != null) {
				scripts.add(node.getParameter("eml.script"));
			}
			if (node instanceof StateflowState state) {
				collectScripts(state.getNodes(), scripts);
			}
		}
	}

	/** Prevents instantiation. */
	private SimulinkUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
