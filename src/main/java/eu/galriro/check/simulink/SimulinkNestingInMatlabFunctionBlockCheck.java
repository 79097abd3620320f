package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Implements Simulink MAAB na_0018
 */
@Check(name = "Number of nested if/else and case statement in Matlab Function Block", description = "Implements MAAB na_0018.\n\n"
		+ "The number of nested levels in if /else and case statements shall be limited. The default limit is three levels.\n\n"
		+ "For further description (copyrighted), please visit the "
		+ "[MAAB website](https://www.mathworks.com/help/simulink/mdl_gd/maab/na_0018numberofnestedifelseandcasestatement.html).",

		languages = ELanguage.SIMULINK)
@RulesetMaab2019b(EMaab2019bRule.NA_0018)
public class SimulinkNestingInMatlabFunctionBlockCheck extends CheckImplementationBase {

	/** {@link CheckOption} for {@link #maximumNestingDepth}. */
	@CheckOption(name = "Maximum nesting depth of if/else and case statements", description = "The maximum nesting depth of if/else and case "
			+ "statements in Matlab Function blocks.")
	private int maximumNestingDepth = 3;

	/** Finding {@link FindingPropertyList} */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Further divide the MATLAB Function into sub functions.");

	/** Subtype names of Matlab entities that increase nesting depth. */
	private static final Set<String> COUNTED_SUBTYPE_NAMES = CollectionUtils.asHashSet("if", "elseif", "else", "switch");

	/** A {@link Comparator} for comparing nesting depth pairs. */
	private static final Comparator<Pair<Integer, Integer>> NESTING_DEPTH_PAIR_COMPARATOR = Comparator
			.<Pair<Integer, Integer>, Integer>comparing(ImmutablePair::getFirst).thenComparing(Comparator.<Pair<Integer, Integer>, Integer>comparing(ImmutablePair::getSecond).reversed());

	/**
	 * A parser for Local Code Snippets
	 */
	private final LocalCodeSnippetParser matlabParser = new LocalCodeSnippetParser(ELanguage.MATLAB);

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			for (String script : SimulinkUtils.extractMatlabScriptsFromBlock(block)) {
				checkDepthOfFunctionsInMatlabScript(block, script);
			}
		}
	}

	/**
	 * Checks whether the Matlab functions within a Matlab Function Block stays
	 * below a defined maximum level of nesting (default 3).
	 * 
	 * @param block
	 *            the MatlabFunction block
	 * @param script
	 *            the Matlab script contained in the block
	 */
	private void checkDepthOfFunctionsInMatlabScript(SimulinkBlock block, String script) {
		// Only top-level entities are parsed here. Each one, for example a function, is measured
		// and reported separately, with at most one finding each.
		List<ShallowEntity> entities = matlabParser.parseTopLevel(script);
		for (ShallowEntity topLevelEntity : entities) {
			Pair<Integer, Integer> maxNestingDepth = getMaxNestingDepth(topLevelEntity);
			// The limit is exclusive. With the default 3, a depth of exactly 3 passes and 4 raises
			// a finding. The reported line is the start line of the deepest leaf chosen by the
			// comparator.
			if (maxNestingDepth.getFirst() > maximumNestingDepth) {
				context.createFindingForSimulinkBlock(
						"Deep nesting in Matlab Function Block in line " + maxNestingDepth.getSecond()
								+ " (nesting level " + maxNestingDepth.getFirst() + ", max. " + maximumNestingDepth + " allowed)",
						block, RECOMMENDED_ACTION);
			}
		}
	}

	/**
	 * Collects recursively the maximum nesting depth in the given entity and its
	 * children and marks the start line of the nested entity with maximum maximum
	 * nesting depth.
	 * 
	 * @param entity
	 *            the {@link ShallowEntity}
	 * @return a pair of the maximum nesting depth and the start line of the nested
	 *         entity with the maximum nesting depth.
	 */
	private static Pair<Integer, Integer> getMaxNestingDepth(ShallowEntity entity) {
		List<ShallowEntity> children = entity.getChildren();
		if (children.isEmpty()) {
			// A leaf has depth 0 whatever its subtype. A counted construct only adds a level when
			// it has children, so an "if" whose body is a single statement yields 1.
			return Pair.createPair(0, entity.getStartLine());
		}
		List<Pair<Integer, Integer>> childDepths = new ArrayList<>();
		for (ShallowEntity child : entity.getChildren()) {
			childDepths.add(getMaxNestingDepth(child));
		}

		// The comparator orders by depth, then by line in reverse. Among equal depths the earliest
		// line wins: (2, 10) vs (2, 5) gives (2, 5). Collections.max is safe here because children
		// is non-empty.
		Pair<Integer, Integer> deepestChild = Collections.max(childDepths, NESTING_DEPTH_PAIR_COMPARATOR);
		String subtype = entity.getSubtype();
		// Only if/elseif/else/switch add one level, keeping the deepest child's line. Any other
		// subtype passes the child result through unchanged. Example: three nested ifs around a
		// statement give depth 3.
		if (COUNTED_SUBTYPE_NAMES.contains(subtype)) {
			return Pair.createPair(deepestChild.getFirst() + 1, deepestChild.getSecond());
		}
		return deepestChild;
	}
}
