package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks the position of Inport and Outport blocks and, optionally, the use of
 * duplicated inports.
 */
@RulesetMaab2019b(EMaab2019bRule.DB_0042)
@Check(name = "Check position of Inport and Outport blocks", description = "Implements MAAB db_0042.\n\n"
		+ "Checks, if all inports are placed on the left side of the diagram and if all outports are "
		+ "placed on the right side of the diagram. The ports can be positioned differently to prevent "
		+ "signal overlaps, but the check will still produce a finding. \nFurther, Simulink should not "
		+ "contain duplicate inports, if possible. [MAAB website](https://www.mathworks.com/help/"
		+ "releases/R2019b/simulink/mdl_gd/maab/db_0042usageofinportandoutportblocks.html)."
		, languages = ELanguage.SIMULINK)
public class SimulinkUsageOfInportAndOutportBlocksCheck extends CheckImplementationBase {

	/**
	 * Do not check for duplicated inports, if set to false. Can be omitted or set to
	 * false in case the source application uses duplicated inports intentionally.
	 */
	@CheckOption(name = "Check for duplicated inports", description = "If true, duplicated "
			+ "inport blocks should not be used, if possible. Implements sub check db_0042_c. "
			+ "If false, duplicated inports are allowed without restriction.")
	private boolean checkForDuplicatedInportBlocks = true;

	private static final String FINDING_INPORT_POSITIONING = "Inport block is not placed on the left";
	private static final FindingPropertyList RECOMMENDED_ACTION_INPORT_POSITIONING = FindingPropertyList.singleton("Recommended Action", "Move the Inport block to the left "
			+ "side of the diagram, except this would cause signal overlaps.");

	private static final String FINDING_OUTPORT_POSITIONING = "Outport block is not placed on the right";
	private static final FindingPropertyList RECOMMENDED_ACTION_OUTPORT_POSITIONING = FindingPropertyList.singleton("Recommended Action", "Move the Outport block to the right "
			+ "side of the diagram, except this would cause signal overlaps.");

	private static final String FINDING_INPORT_DUPLICATE = "Inport is a duplicate of another Inport";
	/**
	 * Duplicates at model level should simply be removed. Inside subsystems, removal is only
	 * suggested for review.
	 */
	private static final FindingPropertyList RECOMMENDED_ACTION_INPORT_DUPLICATE_SYSTEM = FindingPropertyList.singleton("Recommended Action", "Remove this block.");
	private static final FindingPropertyList RECOMMENDED_ACTION_INPORT_DUPLICATE_SUBSYSTEM = FindingPropertyList.singleton("Recommended Action", "Check, if this block can be removed.");

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();

		// The model itself serves as the root block of the recursion.
		checkSubBlocks(model);
	}

	/**
	 * @param block
	 * 	The (parent) model or subsystem.
	 */
	private void checkSubBlocks(SimulinkBlock block) {
		// Without sub-blocks there are no ports to position and no borders to compute.
		if (!block.hasSubBlocks()) {
			return;
		}

		// Borders come only from non-port sub-blocks. If every sub-block is a port, the defaults
		// are left = Double.MAX_VALUE and right = -Double.MAX_VALUE, so no position finding can
		// occur.
		double leftBorder = getLeftBoundaryOfNonPortSubBlocks(block);
		double rightBorder = getRightBoundaryOfNonPortSubBlocks(block);

		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			// A block is tested as inport and as outport independently, and may also recurse below
			// if it is a subsystem.
			if (SimulinkUtils.isInport(subBlock)) {
				checkInports(subBlock, leftBorder);
			}
			if (SimulinkUtils.isOutport(subBlock)) {
				checkOutportPosition(subBlock, rightBorder);
			}

			// Only subsystems are descended into, and each level is measured against its own
			// siblings' borders.
			if ("SubSystem".equals(subBlock.getType())) {
				checkSubBlocks(subBlock);
			}
		}
	}

	/**
	 * Checks the inport position and for duplicated inports if checkForDuplicatedInportBlocks
	 * is set to true.
	 * @param block
	 * 	The inport block to check.
	 */
	private void checkInports(SimulinkBlock block, double leftBorder) {
		checkInportPosition(block, leftBorder);
		// Duplicate detection is optional, while the position check always runs.
		if (checkForDuplicatedInportBlocks) {
			checkInportDuplicates(block);
		}
	}

	/**
	 * Check if inport is placed on left border of its parent system
	 * @param block
	 * 		Inport block
	 * @param leftBorder
	 * 		Max x position
	 */
	private void checkInportPosition(SimulinkBlock block, double leftBorder) {
		// The inport's right edge must not pass the leftmost left edge of the non-port blocks.
		// Example: an inport spanning x 30..60 is fine if the leftmost block starts at 100, but is
		// reported if it starts at 50. Touching edges (equal values) are allowed.
		double maxX = block.obtainBlockLayoutData().getPosition().getMaxX();
		if (maxX > leftBorder) {
			context.createFindingForSimulinkBlock(FINDING_INPORT_POSITIONING, block, RECOMMENDED_ACTION_INPORT_POSITIONING);
		}
	}

	/**
	 * Check if outport is placed on right border of its parent system
	 * @param block
	 * 		Outport block
	 * @param rightBorder
	 * 		Min x position
	 */
	private void checkOutportPosition(SimulinkBlock block, double rightBorder) {
		// Mirror of the inport rule: the outport's left edge must be at or beyond the rightmost
		// right edge of the non-port blocks.
		double minX = block.obtainBlockLayoutData().getPosition().getMinX();
		if (minX < rightBorder) {
			context.createFindingForSimulinkBlock(FINDING_OUTPORT_POSITIONING, block, RECOMMENDED_ACTION_OUTPORT_POSITIONING);
		}
	}

	/**
	 * Check if inport is a duplicate (shadow) of another inport.
	 * @param block
	 * 		Inport block
	 */
	private void checkInportDuplicates(SimulinkBlock block) {
		String parentType = block.getParent().getType();
		// Only blocks of type "InportShadow" are reported, and the original inport is never
		// flagged.
		if (!"InportShadow".equals(block.getType())) {
			return;
		}

		// A "Model" parent means the duplicate sits at top level, which selects the stricter
		// recommendation.
		if ("Model".equals(parentType)) {
			context.createFindingForSimulinkBlock(FINDING_INPORT_DUPLICATE, block, RECOMMENDED_ACTION_INPORT_DUPLICATE_SYSTEM);
		} else {
			context.createFindingForSimulinkBlock(FINDING_INPORT_DUPLICATE, block, RECOMMENDED_ACTION_INPORT_DUPLICATE_SUBSYSTEM);
		}
	}

	private static boolean isInportOrOutport(SimulinkBlock block) {
		return SimulinkUtils.isInport(block) || SimulinkUtils.isOutport(block);
	}

	private static double getLeftBoundaryOfNonPortSubBlocks(SimulinkBlock block) {
		// The leftmost left edge of non-port blocks; an empty stream yields Double.MAX_VALUE so
		// every inport passes.
		return block.getSubBlocks().stream().filter(subBlock -> !isInportOrOutport(subBlock))
				.mapToDouble(subBlock -> subBlock.obtainBlockLayoutData().getPosition().getMinX()).min()
				.orElse(Double.MAX_VALUE);
	}

	private static double getRightBoundaryOfNonPortSubBlocks(SimulinkBlock block) {
		// The rightmost right edge of non-port blocks; an empty stream yields -Double.MAX_VALUE so
		// every outport passes.
		return block.getSubBlocks().stream().filter(subBlock -> !isInportOrOutport(subBlock))
				.mapToDouble(subBlock -> subBlock.obtainBlockLayoutData().getPosition().getMaxX()).max()
				.orElse(-Double.MAX_VALUE);
	}
}
