/*
 * Walks every block of the model depth-first, keeps only MATLAB Function blocks, and scans each
 * script they hold for identifiers immediately followed by an EQ token, taking those as assigned
 * variable names. Each name is classified by SimulinkNameChecker, and any result other than
 * NON_RESERVED_NAME becomes a finding on the block whose message names the kind of conflict.
 * Blocks are independent; the only shared state is the framework context that collects findings.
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
import java.util.stream.Collectors;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Implementation for MAAB na_0019. */
@Check(name = "Restricted variable names", description = "Implements MAAB na_0019.\n\nThe names of variables in MATLAB functions blocks should not conflict with C, C++, or code generation keywords nor with MATLAB function names.\n\n"
		+ "For further description (copyrighted), please visit the [MAAB website]("
		+ "https://mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/na_0019restrictedvariablenames.html)", languages = ELanguage.SIMULINK, parameters = {})
@RulesetMaab2019b(EMaab2019bRule.NA_0019)
public class SimulinkRestrictedVariableNamesCheck extends CheckImplementationBase {

	// Blocks that are not MATLAB Function blocks are skipped, so only their scripts are ever
	// tokenized.
	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (!SimulinkUtils.isMatlabFunctionBlock(block)) {
				continue;
			}

			checkBlock(block);
		}
	}

	// A block may yield several scripts, and each is tokenized and searched on its own. For `y = x
	// + 1` the IDENTIFIER-EQ sequence matches at `y`, so only "y" is collected, because `x` is
	// followed by `+`.
	private void checkBlock(SimulinkBlock block) {
		// It is not possible to parse the MATLAB statements properly,
		// so we need to find variable names heuristically
		for (String script : SimulinkUtils.extractMatlabScriptsFromBlock(block)) {
			List<IToken> tokens = ScannerUtils.getTokens(script, ELanguage.MATLAB);
			// The search starts at token index 0, and each returned index points at the IDENTIFIER
			// of a match, which is then turned into its text. The list keeps duplicates, so a
			// reserved name assigned twice gives two findings.
			List<String> variableNames = TokenStreamUtils
					.firstTokenOfTypeSequences(tokens, 0, new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.EQ })
					.stream().map(matchingIndex -> tokens.get(matchingIndex).getText()).collect(Collectors.toList());
			checkVariableNames(block, variableNames);
		}
	}

	private void checkVariableNames(SimulinkBlock block, List<String> variableNames) {
		for (String variableName : variableNames) {
			ESimulinkReservedNameType nameType = SimulinkNameChecker.getNameType(variableName);
			if (ESimulinkReservedNameType.NON_RESERVED_NAME != nameType) {

				// No property list is attached to these findings.
				context.createFindingForSimulinkBlock("Name of variable " + MarkupUtils.formatAsSourceCode(variableName)
						+ " conflicts with " + nameType.getName(), block, null);
			}
		}
	}

}
