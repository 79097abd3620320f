/*
 * Flags each MATLAB Function block whose embedded MATLAB code contains a string literal. execute
 * walks all blocks depth-first and keeps only MATLAB Function blocks. For each one it asks
 * findLineContainingStringLiteral, which scans each extracted script in MATLAB mode and returns
 * the line of the first STRING_LITERAL token. A block gets at most one finding, which names that
 * line.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Implements check MAAB na_0021. */
@Check(name = "Don't use string in Matlab Function Blocks", description = "Implements MAAB na_0021.\n\n"
		+ "Code in Matlab function blocks"
		+ " should not use strings since they are stored as character arrays which cannot be re-sized."
		+ " Also, string is not a supported data type in Simulink, so it can't be passed outside of the block."
		+ "\n\nFor further description (copyrighted), please visit the [MAAB website]"
		+ "(https://www.mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/na_0021strings.html).", languages = {
				ELanguage.SIMULINK })
@RulesetMaab2019b(EMaab2019bRule.NA_0021)
public class SimulinkStringInMatlabFunctionBlockCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// The cast below relies on every block accepted here being a StateflowBlock.
			if (!SimulinkUtils.isMatlabFunctionBlock(block)) {
				continue;
			}

			// String literals are represented as STRING_LITERAL tokens when scanning in Matlab mode.
			int line = findLineContainingStringLiteral((StateflowBlock) block);
			// -1 is the "no literal" sentinel. A block with several literals still gets only one
			// finding, for the first one found.
			if (line != -1) {
				context.createFindingForSimulinkBlock(
						"String literal in Matlab function block (first in line " + line + ")",
						block, null);
			}
		}
	}

	/**
	 * Returns the first line number in which the block's source code uses a string
	 * literal, or -1 if there is none.
	 */
	private static int findLineContainingStringLiteral(StateflowBlock block) {
		// Scripts are searched in the order returned, and the first script with a literal ends the
		// search. The reported line number comes from tokens scanned from that single script.
		for (String script : SimulinkUtils.extractMatlabScriptsFromBlock(block)) {
			List<IToken> tokens = ScannerUtils.getTokens(script, ELanguage.MATLAB);

			// firstTokenOfType returns the index of the first matching token, or -1 when none
			// matches.
			int tokenIndex = TokenStreamUtils.firstTokenOfType(tokens,
					ETokenType.STRING_LITERAL);

			if (tokenIndex != -1) {
				return tokens.get(tokenIndex).getLineNumber();
			}
		}
		return -1;
	}
}
