/*
 * Reports Stateflow charts whose node labels call into MATLAB through the "ml" identifier. execute
 * visits each StateflowBlock, skips charts whose actionLanguage parameter is "2", and passes the
 * rest to checkStateflowChart, which scans every node's labelString. A label counts as containing
 * a MATLAB command when, after tokenizing with the C++ scanner, an "ml" identifier is directly
 * followed by a dot or an opening parenthesis. One finding, against the owning block, is created
 * per matching node.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * See MAAB db_0127.
 */
@Check(
		name = "MATLAB commands in Stateflow blocks",
		description = "Implements MAAB db_0127.\n\n" +
				"In Stateflow blocks, there should not exist any MATLAB commands\n\n" +
				"For further description (copyrighted), please visit the [MAAB website](https://www.mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/"
				+ "db_0127matlabcommandsinstateflow.html)",
		languages = {ELanguage.SIMULINK }
)
@RulesetMaab2019b(EMaab2019bRule.DB_0127)
public class SimulinkMatlabCommandsInStateflowCheck extends CheckImplementationBase {

	// Static and shared by every finding this check creates.
	private static final FindingPropertyList RECOMMENDED_ACTION
			= FindingPropertyList.singleton("Recommended Action",
			"Use MATLAB commands only in MATLAB function blocks.");


	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (!(block instanceof StateflowBlock)) {
				continue;
			}
			StateflowBlock stateflowBlock = (StateflowBlock) block;
			StateflowChart chart = stateflowBlock.getChart();
			String actionLanguage = chart.getParameter("actionLanguage");
			// Only an actionLanguage of exactly "2" skips the chart; any other value, including a
			// missing parameter, leads to a scan.
			if ("2".equals(actionLanguage)) {
				continue;
			}
			checkStateflowChart(chart, stateflowBlock);
		}
	}

	private void checkStateflowChart(StateflowChart chart, StateflowBlock findingBlock) {
		for (StateflowNodeBase node : chart.getNodes()) {
			String script = node.getParameter("labelString");
			// Nodes without a label have nothing to scan.
			if (script == null) {
				continue;
			}
			if (!scriptContainsMatlabCommands(script)) {
				continue;
			}
			// Several matching nodes in one chart give several findings, all attached to the same
			// Stateflow block rather than to the node.
			context.createFindingForSimulinkBlock("MATLAB command inside stateflow block", findingBlock, RECOMMENDED_ACTION);
		}
	}

	private boolean scriptContainsMatlabCommands(String script) {
		// Scanning as C++ splits "ml.x" into IDENTIFIER, DOT, IDENTIFIER and "ml(a)" into
		// IDENTIFIER, LPAREN, ..., which is the token pairing the test below relies on.
		List<IToken> tokens = ScannerUtils.getTokens(script, ELanguage.CPP);
		// We need min 2 tokens to have an ml interaction
		if (tokens.size() < 2)
			return false;

		// Starting at 1 pairs each token with its predecessor; for tokens [ml, DOT, x] the pair
		// (ml, DOT) at index 1 already matches and the scan stops.
		for (int tokenIndex = 1; tokenIndex < tokens.size(); ++tokenIndex) {
			IToken token = tokens.get(tokenIndex - 1);
			IToken nextToken = tokens.get(tokenIndex);
			if (tokenIsMlNamespaceOrMlFunction(token, nextToken)) {
				return true;
			}
		}
		return false;
	}

	private boolean tokenIsMlNamespaceOrMlFunction(IToken token, IToken nextToken) {
		boolean nextTokenIsDotOrLparen = nextToken.getType() == ETokenType.LPAREN
				|| nextToken.getType() == ETokenType.DOT;
		// Matches the identifier "ml" followed by a DOT or LPAREN token. An "ml" that is the last
		// token is never matched.
		return token.getType() == ETokenType.IDENTIFIER &&
				token.getText().equals("ml") && nextTokenIsDotOrLparen;
	}

}
