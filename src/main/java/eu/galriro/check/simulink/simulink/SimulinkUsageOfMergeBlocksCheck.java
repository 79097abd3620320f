/*
 * Checks Simulink models that use classic initialization mode for misuse of Merge blocks. execute
 * obtains the model for the file, if there is one. executeSubchecks then verifies one model-level
 * diagnostic setting, walks all Merge blocks depth-first and runs five per-block checks on each.
 * Each check reports at most one finding per block, pairing a fixed message constant with a
 * recommended-action property. The input checks share isValidBlockConnectedToInport, which accepts
 * conditionally executed subsystems and other Merge blocks so that chained Merge blocks are
 * allowed.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.util.SimulinkSampleTimeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Checks the correct usage of Merge blocks in Simulink models. */
@Check(id = "cqse.design.MergeBlkUsage", languages = ELanguage.SIMULINK)
public class SimulinkUsageOfMergeBlocksCheck extends CheckImplementationBase {

	/**
	 * Each finding message below is paired with a Recommended Action property on the same topic,
	 * and every check passes that pair together to buildFinding and addFindingProperties.
	 */
	private static final FindingPropertyList RECOMMENDED_ACTION_RUNTIME_DIAGNOSTIC_SETTING = FindingPropertyList
			.singleton("Recommended Action",
					"In the Configuration Parameters dialog box, set the "
							+ "'Detect multiple driving blocks executing at the same time step' option to 'error'.");
	private static final String FINDING_RUNTIME_DIAGNOSTIC_SETTING = "The run-time diagnostic setting is incorrect "
			+ "for this model.";

	private static final FindingPropertyList RECOMMENDED_ACTION_UNSPECIFIED_INITIAL_OUTPUT = FindingPropertyList
			.singleton("Recommended Action", "Verify that the behaviour of this root Merge block is acceptable before "
					+ "migrating to simplified initialization mode. If it is not acceptable, specify an explicit value "
					+ "for the 'Initial output' parameter of this root Merge block. (A root Merge block is a Merge "
					+ "block with an output port that does not connect to another Merge block.)");
	private static final String FINDING_UNSPECIFIED_INITIAL_OUTPUT = "The 'Initial output' parameter is not "
			+ "explicitly specified (i.e. is set to '[]') for this root Merge block, so the Merge block uses the "
			+ "default initial value of the output data type as the 'Initial output' value.";

	private static final FindingPropertyList RECOMMENDED_ACTION_NONZERO_INPUT_PORT_OFFSET = FindingPropertyList
			.singleton("Recommended Action", "Set the 'Allow unequal port widths' parameter to 'off' for this Merge "
					+ "block. Merge blocks shall only be used for signal elements requiring true merging; other elements"
					+ " shall be combined with merged elements contiguously using the Concatenate block.");
	private static final String FINDING_NONZERO_INPUT_PORT_OFFSET = "The 'Allow unequal port widths' parameter "
			+ "is set to 'on' for this Merge block.";

	private static final FindingPropertyList RECOMMENDED_ACTION_UNCONNECTED_INPUTS = FindingPropertyList
			.singleton("Recommended Action", "Set the 'Number of inputs' parameter of the Merge block to the number of "
					+ "Merge block inputs and connect each input to a signal.");
	private static final String FINDING_UNCONNECTED_INPUTS = "The Merge block has unconnected inputs.";

	private static final FindingPropertyList RECOMMENDED_ACTION_NON_CONDITIONALLY_EXECUTED_SUBSYSTEM_INPUT = FindingPropertyList
			.singleton("Recommended Action", "Connect each Merge block input directly to a conditionally executed "
					+ "subsystem.");
	private static final String FINDING_NON_CONDITIONALLY_EXECUTED_SUBSYSTEM_INPUT = "The Merge block has inputs that "
			+ "are driven directly by a block that is not a conditionally executed subsystem (and not another Merge "
			+ "block, in case of chained Merge blocks).";

	private static final FindingPropertyList RECOMMENDED_ACTION_INCONSISTENT_INPUT_SAMPLE_TIME = FindingPropertyList
			.singleton("Recommended Action", "Modify the sample times of the input signals to the Merge block so that "
					+ "they all have the same sample time.");
	private static final String FINDING_INCONSISTENT_INPUT_SAMPLE_TIME = "The input signals to this Merge block have "
			+ "different sample times.";

	private static final FindingPropertyList RECOMMENDED_ACTION_INPUT_PORTS_WITH_SAME_SOURCE = FindingPropertyList
			.singleton("Recommended Action", "Connect each Merge block input directly to a separate conditionally "
					+ "executed subsystem.");
	private static final String FINDING_INPUT_PORTS_WITH_SAME_SOURCE = "Two or more input signals of the Merge block "
			+ "are directly connected to the same conditionally executed subsystem.";

	/**
	 * Type set handed to the depth-first block listing, so the loop in executeSubchecks visits
	 * only blocks of type Merge.
	 */
	private static final Set<String> MERGE_BLOCK_TYPES = Set.of("Merge");

	/** {@inheritDoc} */
	@Override
	public void execute() {
		// If the context yields no Simulink model for the file, nothing is checked and no finding
		// is made.
		context.getSimulinkModelForModelFile().ifPresent(this::executeSubchecks);
	}

	/** Executes all sub-checks on the model. */
	private void executeSubchecks(SimulinkBlock system) {
		// Comparing from the literal side means a missing parameter (null) also stops all checks
		// instead of throwing.
		if (!"Classic".equals(system.getParameter("UnderspecifiedInitializationDetection"))) {
			// Checks are only performed for 'classic' initialization mode.
			return;
		}

		// The diagnostic setting belongs to the model as a whole, so it is checked once, before
		// the per-block loop, and its finding is placed on the model block.
		checkRuntimeDiagnosticSetting(system);

		for (SimulinkBlock mergeBlock : SimulinkUtils.listBlocksOfTypesDepthFirst(system, MERGE_BLOCK_TYPES, false,
				false)) {
			// The checks are independent of each other, so one Merge block can receive several
			// findings of different kinds.
			checkRootMergeBlocksWithUnspecifiedInitialOutputValue(mergeBlock);
			checkNonzeroInputPortOffset(mergeBlock);
			checkWrongInputs(mergeBlock);
			checkInconsistentInputSampleTimes(mergeBlock);
			checkMultipleInputPortsWithSameSource(mergeBlock);
		}
	}

	/** Ensures the correct run-time diagnostic setting for the model. */
	private void checkRuntimeDiagnosticSetting(SimulinkBlock system) {
		// The comparison ignores case, so 'error' and 'ERROR' both pass; any other value,
		// including a missing one, yields a finding.
		if (!"Error".equalsIgnoreCase(system.getParameter("MergeDetectMultiDrivingBlocksExec"))) {
			context.buildFinding(FINDING_RUNTIME_DIAGNOSTIC_SETTING, buildLocation().forSimulinkBlock(system))
					.addFindingProperties(RECOMMENDED_ACTION_RUNTIME_DIAGNOSTIC_SETTING).createAndStore();
		}
	}

	/**
	 * Ensures that root Merge blocks have an explicitly specified initial output
	 * value instead of letting the initial output value be set implicitly by the
	 * block's output data type.
	 */
	private void checkRootMergeBlocksWithUnspecifiedInitialOutputValue(SimulinkBlock mergeBlock) {
		// An 'Initial output' of [] means the value is left unspecified. Only root blocks, as
		// decided by isRootMergeBlock, are reported for it.
		if (isRootMergeBlock(mergeBlock) && mergeBlock.getParameter("InitialOutput").equals("[]")) {
			context.buildFinding(FINDING_UNSPECIFIED_INITIAL_OUTPUT, buildLocation().forSimulinkBlock(mergeBlock))
					.addFindingProperties(RECOMMENDED_ACTION_UNSPECIFIED_INITIAL_OUTPUT).createAndStore();
		}
	}

	/** Determines whether a Merge block is a root Merge block. */
	private static boolean isRootMergeBlock(SimulinkBlock mergeBlock) {
		// A block is root when no block reached from any of its outports is a Merge. Null
		// connected blocks are skipped, and a block with no outports counts as root because
		// allMatch on an empty stream is true.
		return mergeBlock.getOutPorts().stream().allMatch(outPort -> SimulinkUtils.getConnectedBlocks(outPort).stream()
				.noneMatch(block -> block != null && block.isOfType("Merge")));
	}

	/** Ensures the 'Allow unequal port widths' parameter of Merge blocks is off. */
	private void checkNonzeroInputPortOffset(SimulinkBlock mergeBlock) {
		if (mergeBlock.getParameter("AllowUnequalInputPortWidths").equals("on")) {
			context.buildFinding(FINDING_NONZERO_INPUT_PORT_OFFSET, buildLocation().forSimulinkBlock(mergeBlock))
					.addFindingProperties(RECOMMENDED_ACTION_NONZERO_INPUT_PORT_OFFSET).createAndStore();
		}
	}

	/**
	 * Ensures all inputs of a Merge block are driven by a conditionally executed
	 * subsystem or another Merge block and all inputs are driven (i.e. have a line
	 * attached).
	 */
	private void checkWrongInputs(SimulinkBlock mergeBlock) {
		// Both flags collect results across all inports, so each problem kind is reported once per
		// block, however many ports show it.
		boolean hasUnconnectedInput = false, hasNonConditionallyExecutedSubsystem = false;

		for (SimulinkInPort inPort : mergeBlock.getInPorts()) {
			// An unconnected port has no source block to test, so it only sets the first flag and
			// never the second.
			if (!inPort.isConnected()) {
				hasUnconnectedInput = true;
			} else if (!isValidBlockConnectedToInport(SimulinkUtils.getConnectedBlock(inPort))) {
				hasNonConditionallyExecutedSubsystem = true;
			}
		}

		if (hasUnconnectedInput) {
			context.buildFinding(FINDING_UNCONNECTED_INPUTS, buildLocation().forSimulinkBlock(mergeBlock))
					.addFindingProperties(RECOMMENDED_ACTION_UNCONNECTED_INPUTS).createAndStore();
		}
		if (hasNonConditionallyExecutedSubsystem) {
			context.buildFinding(FINDING_NON_CONDITIONALLY_EXECUTED_SUBSYSTEM_INPUT,
					buildLocation().forSimulinkBlock(mergeBlock))
					.addFindingProperties(RECOMMENDED_ACTION_NON_CONDITIONALLY_EXECUTED_SUBSYSTEM_INPUT)
					.createAndStore();
		}
	}

	/** Ensures all input signals of a Merge block have the same sample time. */
	private void checkInconsistentInputSampleTimes(SimulinkBlock mergeBlock) {
		// Ports without a connected block are dropped and empty sample time strings are ignored,
		// so only known sample times are compared. For example, sources with 0.1, 0.1 and 0.2 give
		// a set of size 2 and one finding.
		Set<String> sampleTimes = mergeBlock.getInPorts().stream().map(SimulinkUtils::getConnectedBlock)
				.filter(Objects::nonNull).map(SimulinkSampleTimeUtils::getInheritedSampleTime)
				.filter(sampleTime -> !sampleTime.equals("")).collect(Collectors.toSet());
		if (sampleTimes.size() > 1) {
			context.buildFinding(FINDING_INCONSISTENT_INPUT_SAMPLE_TIME, buildLocation().forSimulinkBlock(mergeBlock))
					.addFindingProperties(RECOMMENDED_ACTION_INCONSISTENT_INPUT_SAMPLE_TIME).createAndStore();
		}
	}

	/**
	 * Ensures no two input signals of a Merge block originate from the same
	 * conditionally executed subsystem.
	 */
	private void checkMultipleInputPortsWithSameSource(SimulinkBlock mergeBlock) {
		// Only valid sources are kept, because invalid or missing ones are already reported by
		// checkWrongInputs. The filter also removes nulls, which Set.copyOf would reject.
		List<SimulinkBlock> prevBlocks = mergeBlock.getInPorts().stream().map(SimulinkUtils::getConnectedBlock)
				.filter(SimulinkUsageOfMergeBlocksCheck::isValidBlockConnectedToInport).collect(Collectors.toList());
		Set<SimulinkBlock> prevBlocksUnique = Set.copyOf(prevBlocks);
		// Set.copyOf collapses duplicates, so a smaller set means a repeated source. For example,
		// inputs from subsystem S, S and Merge M give a list of 3 and a set of 2, and so a
		// finding.
		if (prevBlocksUnique.size() < prevBlocks.size()) {
			context.buildFinding(FINDING_INPUT_PORTS_WITH_SAME_SOURCE, buildLocation().forSimulinkBlock(mergeBlock))
					.addFindingProperties(RECOMMENDED_ACTION_INPUT_PORTS_WITH_SAME_SOURCE).createAndStore();
		}
	}

	/**
	 * Determines whether a given block is either a conditionally executed subsystem
	 * or a Merge block.
	 */
	private static boolean isValidBlockConnectedToInport(SimulinkBlock block) {
		// A null block, as returned for an unconnected port, is never valid.
		return block != null && (SimulinkUtils.isConditionalSubsystem(block) || block.isOfType("Merge"));
	}
}
