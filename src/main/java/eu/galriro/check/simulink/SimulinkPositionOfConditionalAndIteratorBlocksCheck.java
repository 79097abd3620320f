package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.awt.Rectangle;
import java.awt.geom.RectangularShape;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Implements Simulink MAAB db_0146
 */
@Check(name = "Check position of conditional blocks and iterator blocks", description = "Implements MAAB db_0146.\n\n"
		+ "Conditional blocks should always be placed on top of the diagram. "
		+ "All iterator blocks should be placed in a uniform location. "
		+ "Either on top, on bottom, on the right, or on the left side of the diagram.\n\n"
		+ "For further description (copyrighted), please visit the "
		+ "[MAAB website](https://www.mathworks.com/help/simulink/mdl_gd/maab/db_0146blocklayoutinconditionalsubsystems.html).", languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.DB_0146)
public class SimulinkPositionOfConditionalAndIteratorBlocksCheck extends CheckImplementationBase {

	/**
	 * Simulink block types representing conditional blocks.
	 */
	private static final Set<String> CONTROL_BLOCK_TYPES = Set.of("EnablePort", "TriggerPort", "ActionPort");

	/**
	 * Simulink block types representing iterator blocks.
	 */
	private static final Set<String> ITERATOR_BOCK_TYPES = Set.of("WhileIterator", "ForIterator", "ForEach");

	/**
	 * Holds the position an iterator block should be placed at.
	 */
	@CheckOption(name = "Iterator Block Position", description = "Position, where all iterator blocks should be placed. "
			+ "Possible Values are: Top, Left, Right, Bottom")
	private String iteratorBlockPosition = "Top";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws CheckException {
		BlockPosition expectedIteratorBlockPosition;
		try {
			// The option is matched case-insensitively, so "Top", "top" and "TOP" all work.
			// Locale.ROOT keeps upper-casing independent of the JVM locale. Any other value aborts
			// the whole check.
			expectedIteratorBlockPosition = BlockPosition.valueOf(iteratorBlockPosition.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException exception) {
			throw new CheckException("Illegal value for CheckOption Iterator Block Position.", exception);
		}

		SimulinkModel model = context.getSimulinkModel();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// Only blocks whose type string is exactly "SubSystem" are inspected. Conditional and
			// iterator blocks are looked for among their direct children.
			if (!"SubSystem".equals(block.getType())) {
				continue;
			}

			Set<SimulinkBlock> controlSubBlocks = getControlSubBlocks(block);
			// Control blocks are always expected on top; only the iterator position comes from the
			// option.
			checkPositionOfBlocks(block, controlSubBlocks, BlockPosition.TOP);

			Set<SimulinkBlock> iteratorSubBlocks = getIteratorSubBlocks(block);
			checkPositionOfBlocks(block, iteratorSubBlocks, expectedIteratorBlockPosition);
		}
	}

	/**
	 * Checks whether all blocks given via {@code blocksToCheck} are at the expected
	 * position inside the {@code parentSubsystem}.
	 */
	private void checkPositionOfBlocks(SimulinkBlock parentSubsystem, Set<SimulinkBlock> blocksToCheck,
			BlockPosition expectedPosition) {
		// With nothing to check, the limit is not computed and no finding is possible.
		if (blocksToCheck.isEmpty()) {
			return;
		}

		// The checked blocks are excluded so they cannot define the limit themselves. For the
		// iterator pass, control blocks are part of the comparison set, and vice versa.
		Set<SimulinkBlock> comparisonBlocks = parentSubsystem.getSubBlocks().stream()
				.filter(block -> !blocksToCheck.contains(block)).collect(Collectors.toSet());
		// The limit is the outermost edge of all other blocks toward the expected side, e.g. their
		// smallest minY for TOP.
		double limit = getMostDistantCoordinate(comparisonBlocks, expectedPosition);

		for (SimulinkBlock block : blocksToCheck) {
			Rectangle rectangle = block.obtainBlockLayoutData().getPosition();
			if (isInWrongPosition(rectangle, expectedPosition, limit)) {
				String findingMessage = createFindingMessage(block, expectedPosition);
				// No recommended-action properties are attached to these findings.
				context.createFindingForSimulinkBlock(findingMessage, block, null);
			}
		}
	}

	/**
	 * Extracts control sub blocks from the given {@code block}.
	 */
	private static Set<SimulinkBlock> getControlSubBlocks(SimulinkBlock block) {
		return block.getSubBlocks().stream().filter(SimulinkPositionOfConditionalAndIteratorBlocksCheck::isControlBlock).collect(Collectors.toSet());
	}

	/**
	 * Returns true iff the given {@code block} is a control block.
	 */
	private static boolean isControlBlock(SimulinkBlock block) {
		return CONTROL_BLOCK_TYPES.contains(block.getType());
	}

	/**
	 * Extracts iterator sub blocks from the given {@code block}.
	 */
	private static Set<SimulinkBlock> getIteratorSubBlocks(SimulinkBlock block) {
		return block.getSubBlocks().stream().filter(SimulinkPositionOfConditionalAndIteratorBlocksCheck::isIteratorBlock).collect(Collectors.toSet());
	}

	/**
	 * Returns true iff the given {@code block} is a iterator block.
	 */
	private static boolean isIteratorBlock(SimulinkBlock block) {
		return ITERATOR_BOCK_TYPES.contains(block.getType());
	}

	/**
	 * Returns true iff the given {@code rectangle} is positioned behind the given
	 * {@code limit}, with regard to its {@code expectedPosition}.
	 */
	private static boolean isInWrongPosition(Rectangle rectangle, BlockPosition expectedPosition, double limit) {
		// For TOP and LEFT, smaller coordinates lie nearer the expected side, since y grows
		// downward. A block is wrong if its far edge crosses the limit. TOP example: others start
		// at y=100. A block at y=40 with height 50 (maxY 90) passes; with height 70 (maxY 110) it
		// is flagged.
		double closestCoordinate = getClosestCoordinate(rectangle, expectedPosition);
		if (expectedPosition == BlockPosition.TOP || expectedPosition == BlockPosition.LEFT) {
			return closestCoordinate > limit;
		}
		return closestCoordinate < limit;
	}

	/**
	 * Creates the findings message for the given {@code block}, with a target of
	 * moving it to the {@code expectedPosition}.
	 */
	private static String createFindingMessage(SimulinkBlock block, BlockPosition expectedPosition) {
		StringBuilder sb = new StringBuilder();
		// The wording is chosen from the block's own type, so one method serves both passes.
		if (isControlBlock(block)) {
			sb.append("Control");
		} else {
			sb.append("Iterator");
		}

		sb.append(" block must be positioned ");
		sb.append(expectedPosition.getDescription());
		sb.append(" of the subsystem");
		return sb.toString();
	}

	/**
	 * Looks up the most distant coordinate for the given {@code blocks}, with regard
	 * to the given {@code position}.
	 */
	private static double getMostDistantCoordinate(Set<SimulinkBlock> blocks, BlockPosition position) {
		Stream<Rectangle> rectangleStream = blocks.stream().map(block -> block.obtainBlockLayoutData().getPosition());
		switch (position) {
		case LEFT:
			// With no comparison blocks, LEFT and TOP fall back to Double.MAX_VALUE, so no block
			// can exceed the limit.
			return rectangleStream.mapToDouble(RectangularShape::getMinX).min().orElse(Double.MAX_VALUE);
		case RIGHT:
			return rectangleStream.mapToDouble(RectangularShape::getMaxX).max().orElse(-Double.MAX_VALUE);
		case BOTTOM:
			return rectangleStream.mapToDouble(RectangularShape::getMaxY).max().orElse(-Double.MAX_VALUE);
		case TOP:
		default:
			return rectangleStream.mapToDouble(RectangularShape::getMinY).min().orElse(Double.MAX_VALUE);
		}
	}

	/**
	 * Obtains the coordinate of the given {@code rectangle} from the side that is
	 * defined by the given {@code position}.
	 */
	private static double getClosestCoordinate(Rectangle rectangle, BlockPosition position) {
		// This returns the edge facing away from the expected side. The whole block must therefore
		// clear every other block, not just touch the limit.
		switch (position) {
		case LEFT:
			return rectangle.getMaxX();
		case RIGHT:
			return rectangle.getMinX();
		case BOTTOM:
			return rectangle.getMinY();
		case TOP:
		default:
			return rectangle.getMaxY();
		}
	}

	/**
	 * Holds information representing the position of a block.
	 */
	private enum BlockPosition {
		/** Could be top. */
		TOP("on the top"),

		/** Could be left. */
		LEFT("at the left side"),

		/** Could be right. */
		RIGHT("at the right side"),

		/** Could be bottom. */
		BOTTOM("on the bottom");

		/** Description used in findings. */
		private final String description;

		private BlockPosition(String description) {
			this.description = description;
		}

		/**
		 * Returns the description.
		 */
		public String getDescription() {
			return description;
		}
	}
}
