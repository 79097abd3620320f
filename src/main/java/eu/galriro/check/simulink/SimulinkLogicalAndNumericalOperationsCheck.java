/*
 * Flags blocks whose inputs mix logical and numerical signals. execute resolves each block's type,
 * using the source type for Reference blocks. A block counts as logical if that type is in the
 * configured logical set or it has an enable or trigger inport; otherwise it counts as numerical
 * if its type is in the numerical set. A logical block is reported when any incoming line starts
 * at a block whose OutDataTypeStr is not "boolean". A numerical block is reported when any
 * incoming line starts at one whose OutDataTypeStr is "boolean". Each block yields at most one
 * finding.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

@Check(
		name = "Check fundamental logical and numerical operations",
		description = "Implements MAAB na_0002.\n\n" +
				"Numerical blocks must not be used to perform logical operations. Logical blocks must not be used to perform numerical operations." +
				"For further description (copyrighted), please visit the [MAAB website](https://mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/"
				+ "na_0002appropriateimplementationoffundamentallogicalandnumericaloperations.html).",
		languages = {ELanguage.SIMULINK})
@RulesetMaab2019b(EMaab2019bRule.NA_0002)
public class SimulinkLogicalAndNumericalOperationsCheck extends CheckImplementationBase {

	// Matched against the result of getSimpleResolvedType, so Reference blocks are looked up by
	// their source type rather than "Reference".
	@CheckOption(
			name = "Logical block types",
			multilineText = true,
			description = "The block types that perform logical operations. The given types apply to the 'type' property " +
					"of simulink blocks or to the 'SourceType' property (for blocks of type Reference)."
	)
	private Set<String> logicalBlocks = Set.of("EnablePort", "Logic", "TriggerPort");

	@CheckOption(
			name = "Numerical block types",
			multilineText = true,
			description = "The block types that perform numerical operations. The given types apply to the 'type' property " +
					"of simulink blocks or to the 'SourceType' property (for blocks of type Reference)."
	)
	private Set<String> numericalBlocks = Set.of("Compare To Constant", "Compare To Zero", "ComplexToRealImag",
			"DotProduct", "Gain", "Product", "Slider Gain", "RelationalOperator", "Sign", "Sum");

	private static final String FINDING_MESSAGE_NUMERICAL_BLOCKS = "Numerical block performs logical operation";
	private static final String FINDING_MESSAGE_LOGICAL_BLOCKS = "Logical block performs numerical operation";

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			String type = getSimpleResolvedType(block);
			// Logical classification wins: a type listed in both sets, or a numerical block with
			// an enable or trigger inport, is only checked as logical.
			if (logicalBlocks.contains(type) || hasLogicalInPort(block)) {
				checkLogicalBlock(block);
			} else if (numericalBlocks.contains(type)) {
				checkNumericalBlock(block);
			}
		}
	}

	private static String getSimpleResolvedType(SimulinkBlock block) {
		String type = block.getType();
		// For references, the source type is what the option sets are meant to list, as their
		// descriptions state.
		if ("Reference".equals(type)) {
			return block.getSourceType();
		}
		return type;
	}

	private static boolean hasLogicalInPort(SimulinkBlock block) {
		return block.getInPorts().stream().anyMatch(port -> port.isEnablePort() || port.isTriggerPort());
	}

	private void checkLogicalBlock(SimulinkBlock block) {
		// A source whose OutDataTypeStr is missing or anything other than "boolean" counts as
		// numerical, so such an input makes the logical block a finding.
		boolean numericalInput = block.getInLines().stream()
				.anyMatch(line -> !hasLogicalOutput(line.getSrcPort().getBlock()));

		if (numericalInput) {
			context.createFindingForSimulinkBlock(FINDING_MESSAGE_LOGICAL_BLOCKS, block, null);
		}
	}

	private void checkNumericalBlock(SimulinkBlock block) {
		boolean logicalInput = block.getInLines().stream()
				.anyMatch(line -> hasLogicalOutput(line.getSrcPort().getBlock()));

		if (logicalInput) {
			context.createFindingForSimulinkBlock(FINDING_MESSAGE_NUMERICAL_BLOCKS, block, null);
		}
	}

	private static boolean hasLogicalOutput(SimulinkBlock block) {
		// Only the source block's explicit output data type parameter is inspected, with an exact,
		// case-sensitive comparison; no propagated signal type is resolved.
		return "boolean".equals(block.getParameter("OutDataTypeStr"));
	}
}
