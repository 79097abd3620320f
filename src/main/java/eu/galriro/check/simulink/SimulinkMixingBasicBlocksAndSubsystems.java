/*
 * Walks the model hierarchy from the root and reports each system level whose direct children
 * include both an unmasked subsystem and a basic block, descending into every subsystem along the
 * way and putting the finding on the parent system.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.datahandler.ESimulinkBlockType;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * db_0143
 */
@Check(name = "Similar block types on the model levels", description = "Every level of a model should only contain either Basic Blocks or Subsystems.\n\n"
		+ "Mixing them in a single level impairs readability, verification and validation.\n\n"
		+ "For a more detailed description, please visit the "
		+ "[MAAB website](https://de.mathworks.com/help/simulink/mdl_gd/maab/db_0143usableblocktypesinmodelhierarchy.html).",
		languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.DB_0143)
public class SimulinkMixingBasicBlocksAndSubsystems extends CheckImplementationBase {

	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Refactor levels of models containing both subsystems and basic blocks by inlining or creating further subsystems");

	/** Allowed block types */
	private static final EnumSet<ESimulinkBlockType> ALLOWED_BLOCKS = EnumSet.of(ESimulinkBlockType.ACTION_PORT,
			ESimulinkBlockType.BUS_CREATOR,
			ESimulinkBlockType.BUS_SELECTOR,
			ESimulinkBlockType.SWITCH_CASE,
			ESimulinkBlockType.DATA_STORE_MEMORY,
			ESimulinkBlockType.DATA_TYPE_CONVERSION,
			ESimulinkBlockType.DEMUX,
			ESimulinkBlockType.ENABLE_PORT,
			ESimulinkBlockType.FROM,
			ESimulinkBlockType.FUNCTION_CALL_GENERATOR,
			ESimulinkBlockType.FUNCTION_CALL_SPLIT,
			ESimulinkBlockType.GOTO,
			ESimulinkBlockType.IF,
			ESimulinkBlockType.INPORT,
			ESimulinkBlockType.MERGE,
			ESimulinkBlockType.MUX,
			ESimulinkBlockType.OUTPORT,
			ESimulinkBlockType.RATE_TRANSITION,
			ESimulinkBlockType.SELECTOR,
			ESimulinkBlockType.TERMINATOR,
			ESimulinkBlockType.TRIGGER_PORT,
			ESimulinkBlockType.UNIT_DELAY);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws CheckException {
		// The model itself is passed in as the top-level system, so the root level is judged
		// exactly like any subsystem.
		checkForMixedBlockTypesRecursive(context.getSimulinkModel());
	}

	/** Checks given block/system for mixed type and recursively invokes check on subsystems. */
	private void checkForMixedBlockTypesRecursive(SimulinkBlock system) {
		boolean hasSubSystem = false;
		boolean hasBasic = false;

		for (SimulinkBlock block : system.getSubBlocks()) {
			ESimulinkBlockType type = SimulinkUtils.determineBlockType(block);

			if (ALLOWED_BLOCKS.contains(type)) {
				// Port, routing and similar structural blocks count as neither kind, so a level
				// holding only ports and one subsystem raises no finding.
				continue;
			}

			if (type == ESimulinkBlockType.SUB_SYSTEM) {
				// A masked subsystem does not set the flag, so it counts as neither kind at this
				// level, yet the recursion below still enters it.
				hasSubSystem |= !SimulinkUtils.isMaskedSubsystem(block);
				// The recursion runs before this level is judged, so findings for deeper levels
				// are created before the finding for the current one.
				checkForMixedBlockTypesRecursive(block);
			} else {
				// Any type that is neither in ALLOWED_BLOCKS nor SUB_SYSTEM counts as basic.
				hasBasic = true;
			}
		}

		// Example: a level with an Inport, one basic block and an unmasked subsystem sets both
		// flags and is reported; if that subsystem were masked, only hasBasic would be set and no
		// finding results.
		if (hasSubSystem && hasBasic) {
			String description = "'" + system.getName() + "' contains both basic blocks and subsystems.";
			context.createFindingForSimulinkBlock(description, system, RECOMMENDED_ACTION);
		}
	}

}
