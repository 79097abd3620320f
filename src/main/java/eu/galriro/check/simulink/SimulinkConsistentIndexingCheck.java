package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks if all indexable blocks use a consistent indexing method.
 */
@Check(
		name = "Indexing in blocks",
		description =
				"Implements MAAB db_0112.\n\n" +
				"All blocks in one model should use a consistent vector indexing method. " +
				"Zero-based indexing is preferred for efficiency reasons. One-based indexing may be used if the model " +
				"contains MATLAB blocks (which do not support zero-based indexing). " +
				"For further description (copyrighted), please visit the " +
				"[MAAB website](https://www.mathworks.com/help/simulink/mdl_gd/maab/db_0112usageofindex.html).",
		languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.DB_0112)
public class SimulinkConsistentIndexingCheck extends CheckImplementationBase {


	/**
	 * Set of block types with fixed one-based indexing
	 */
	private final Set<String> blockTypesWithOneBasedIndexing = CollectionUtils.asHashSet(
			"MATLAB Function",
			"Fcn",
			"MATLABSystem",
			"Truth Table",
			"State Transition Table");

	/**
	 * Finding text for using one-based indexing
	 */
	private static final FindingPropertyList RECOMMENDED_ACTION_USE_ONE_BASED_INDEXING =
		FindingPropertyList.singleton("Recommended Action", "Configure this block to use one-based indexing.");

	/**
	 * Finding text for using zero-based indexing
	 */
	private static final FindingPropertyList RECOMMENDED_ACTION_USE_ZERO_BASED_INDEXING =
			FindingPropertyList.singleton("Recommended Action", "Configure this block to use zero-based indexing.");

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();

		// Blocks are collected first and judged only after the whole model has been scanned, since
		// a block that enforces one-based indexing may come after the blocks it affects.
		List<SimulinkBlock> zeroBasedBlocks = new ArrayList<SimulinkBlock>();
		List<SimulinkBlock> oneBasedBlocks = new ArrayList<SimulinkBlock>();
		
		boolean oneBasedIndexingMandatory = false;
		
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// Evaluated before the index-mode lookup so that blocks without an index parameter
			// still make one-based indexing mandatory for the whole model.
			oneBasedIndexingMandatory |= blockEnforcesOneBasedIndexing(block);
			String indexMode = getIndexMode(block);
			// Blocks with neither an IndexMode nor a DataPortOrder parameter take no part in the
			// consistency check.
			if (indexMode == null) {
				continue;
			}

			// Any value other than the two zero-based spellings, including unexpected ones, is
			// counted as one-based.
			if (isZeroBased(indexMode)) {
				zeroBasedBlocks.add(block);
			} else {
				oneBasedBlocks.add(block);
			}
		}

		// Only one side is ever reported: with a mandatory one-based block every zero-based block
		// is flagged, otherwise every one-based block is, regardless of which group is larger.
		if (oneBasedIndexingMandatory) {
			
			createFindingForAllBlocks(zeroBasedBlocks, 
					"This model contains at least one block that uses one-based indexing by default. " + 
			"This block should also use one-based indexing to ensure consistency.", 
			RECOMMENDED_ACTION_USE_ONE_BASED_INDEXING);
			
		} else {
			
			createFindingForAllBlocks(oneBasedBlocks, 
				"This block could use zero-based indexing, but uses one-based indexing.", 
				RECOMMENDED_ACTION_USE_ZERO_BASED_INDEXING);
		}
		
	

	}

	/**
	 * Matching is exact and case-sensitive; both zero-based variants count the same.
	 */
	private static boolean isZeroBased(String indexMode) {
		return "Zero-based".equals(indexMode) || "Zero-based contiguous".equals(indexMode);
	}
	
	
	/** 
	 * Returns true if the block type enforces one-based indexing and no user 
	 * selection is allowed
	 */
	private boolean blockEnforcesOneBasedIndexing(SimulinkBlock block)  {
		
		// The block type is compared against the fixed types in the set; Stateflow blocks
		// qualify only when their action language is MATLAB.
		return (blockTypesWithOneBasedIndexing.contains(block.getType()) 
				|| SimulinkUtils.blockIsStateFlowBlockWithActionLanguageMatlab(block) );
				
		
	}
	
	/**
	 * Gets the index mode of a block, or null if block does not use indexing.
	 */
	private static String getIndexMode(SimulinkBlock block) {
		// IndexMode takes precedence; DataPortOrder is read only when IndexMode is absent, and
		// null results when both are missing.
		String indexMode = block.getParameter("IndexMode");
		if (indexMode != null) {
			return indexMode;
		}

		return block.getParameter("DataPortOrder");
	}

	/**
	 * Creates a finding for all given blocks and marks the mode as an inconsistency
	 */
	private void createFindingForAllBlocks(List<SimulinkBlock> blocks, String findingMessage,
			FindingPropertyList recommendedAction) {
		
		for (SimulinkBlock block : blocks) {
			context.createFindingForSimulinkBlock(findingMessage, block, recommendedAction);
		}
	}

}
