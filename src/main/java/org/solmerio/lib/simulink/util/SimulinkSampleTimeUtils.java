package org.solmerio.lib.simulink.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;

/**
 * Utilities for deducing the effective sample times of blocks.
 */
public class SimulinkSampleTimeUtils {

	/**
	 * Retrieves inherited sample time of a block. I.e., if the sample time of the block is -1.
	 */
	public static String getInheritedSampleTime(SimulinkBlock block) {
		return getInheritedSampleTime(block, new HashSet<>());
	}

	/**
	 * Retrieves inherited sample time of a block. I.e., if the sample time of the block is -1.
	 */
	private static String getInheritedSampleTime(SimulinkBlock block, Set<SimulinkBlock> visitedBlocks) {
		// this is required to determine the sample time of feedback loops.
		if (block == null || visitedBlocks.contains(block)) {
			// An empty string means the time is undetermined and callers drop it, so a revisited
			// block adds no candidate.
			return "";
		}
		visitedBlocks.add(block);

		if (block.isOfType("SubSystem")) {
			// Subsystems ignore their own SampleTime parameter and take it from their Outport
			// blocks.
			return getInheritedSampleTimeFromSubsystem(block, visitedBlocks);
		}
		String sampleTime = block.getParameter("SampleTime");
		// Non-numeric parameter values cannot be resolved and yield no candidate.
		if (!NumberUtils.isCreatable(sampleTime)) {
			return "";
		}
		if (!"-1".equals(sampleTime)) {
			return sampleTime;
		}
		return getInheritedSampleTimeFromInports(block, visitedBlocks);
	}

	/**
	 * Returns the best candidate for the effective sample time of a subsystem, based on the sample times of its
	 * outport blocks, skipping blocks that were already visited.
	 */
	private static String getInheritedSampleTimeFromSubsystem(SimulinkBlock subSystem,
			Set<SimulinkBlock> visitedBlocks) {
		List<BigDecimal> sampleTimes = new ArrayList<>();

		for (SimulinkBlock subBlock : subSystem.getSubBlocks()) {
			if (!subBlock.isOfType("Outport")) {
				continue;
			}
			String sampleTime = getInheritedSampleTime(subBlock, visitedBlocks);
			if (sampleTime != null && !sampleTime.isEmpty()) {
				sampleTimes.add(new BigDecimal(sampleTime));
			}
		}

		return deduceSampleTime(sampleTimes);
	}

	/**
	 * Returns the best candidate for the effective sample time, based on the sample times of the block's inports.
	 */
	private static String getInheritedSampleTimeFromInports(SimulinkBlock block, Set<SimulinkBlock> visitedBlocks) {
		UnmodifiableCollection<SimulinkInPort> inPorts = block.getInPorts();
		if (inPorts.isEmpty()) {
			// special case for subsystems.
			if (block.isOfType("Inport") && block.getParent().isOfType("SubSystem")) {
				// An Inport block inside a subsystem has no in ports, so the block feeding the
				// matching port of the parent subsystem decides.
				return getInheritedSampleTime(
						SimulinkUtils.getConnectedBlock(SimulinkUtils.getInportFromSubsystemInportBlock(block)),
						visitedBlocks);
			}
			return "";
		}
		List<BigDecimal> inheritedSampleTimes = new ArrayList<>();
		for (SimulinkInPort inPort : inPorts) {
			String inheritedSampleTime = getInheritedSampleTime(SimulinkUtils.getConnectedBlock(inPort),
					visitedBlocks);
			if (!inheritedSampleTime.isEmpty()) {
				inheritedSampleTimes.add(new BigDecimal(inheritedSampleTime));
			}
		}
		return deduceSampleTime(inheritedSampleTimes);
	}

	/**
	 * Returns the most likely modelled sample time given a collection of sample times.
	 */
	private static String deduceSampleTime(List<BigDecimal> sampleTimes) {
		if (sampleTimes.isEmpty()) {
			return "";
		}

		// BigDecimal equality includes scale, so 0.1 and 0.10 both remain here.
		sampleTimes = sampleTimes.stream().distinct().collect(Collectors.toList());
		if (sampleTimes.size() == 1) {
			return sampleTimes.get(0).toString();
		}

		// The smallest time wins only if it divides all others exactly, e.g. [0.1, 0.2, 0.3] gives
		// "0.1" but [0.2, 0.3] gives "".
		Collections.sort(sampleTimes);
		for (int i = 1; i < sampleTimes.size(); i++) {
			if (sampleTimes.get(i).remainder(sampleTimes.get(0)).doubleValue() != 0) {
				return "";
			}
		}

		return sampleTimes.get(0).toString();
	}
}
