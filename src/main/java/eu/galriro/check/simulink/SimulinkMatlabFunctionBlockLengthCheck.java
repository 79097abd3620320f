/*
 * Reports MATLAB functions inside Simulink blocks whose effective source line count exceeds a
 * configurable limit. execute extracts every MATLAB script from each block and parses it with the
 * instance's snippet parser. For each method entity found among the parsed entities, it counts the
 * distinct lines carrying a token other than a comment or line end. It subtracts one when the
 * method ends with an END token. Each function over the limit gets its own finding on the
 * containing block.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * See MAAB na_0016. This check analyzes the length of functions inside
 * Matlab function blocks.
 *
 */
@Check(
	name = "Source lines of MATLAB Functions",
	description = "Implements MAAB na_0016.\n\n" +
		"The length of functions in MATLAB function blocks should be limited. " +
		"The recommended limit is 60 source-lines of code (or \"effective lines of code\"). " +
		"Lines that are empty, contain only comments, or contain a function `end` keyword " +
		"are not counted towards this limit. Sub functions are counted separately.\n\n" +
		"For further description (copyrighted), please visit the [MAAB website](https://www.mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/"
		+ "na_0016sourcelinesofmatlabfunctions.html).",
	languages = {ELanguage.SIMULINK }
)
@RulesetMaab2019b(EMaab2019bRule.NA_0016)
public class SimulinkMatlabFunctionBlockLengthCheck extends CheckImplementationBase {

	// Static and attached to every finding this check creates.
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton(
			"Recommended Action", "Further divide the MATLAB Function into sub functions.");

	/** Maximum number of lines in source code of function. Default is 60. */
	@CheckOption(
		name = "Maximum source lines of code per function",
		description = "The maximum number of lines per function in a Matlab Function block. " +
			"This does not include empty lines, comment lines, or lines with a function end keyword."
	)
	private int maximumFunctionLength = 60;

	// Created once in the constructor and reused for every script this instance parses.
	private LocalCodeSnippetParser matlabParser;

	public SimulinkMatlabFunctionBlockLengthCheck() {
		this.matlabParser = new LocalCodeSnippetParser(ELanguage.MATLAB);
	}

	@Override
	public void execute() throws CheckException {
		SimulinkModel model = context.getSimulinkModel();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			for (String script : SimulinkUtils.extractMatlabScriptsFromBlock(block)) {
				checkLengthOfFunctionsInMatlabScript(block, script);
			}
		}
	}

	/**
	 * Checks the length of all functions in a Matlab script.
	 */
	private void checkLengthOfFunctionsInMatlabScript(SimulinkBlock block, String script) {
		List<ShallowEntity> entities = matlabParser.parseTopLevel(script);
		// Each function is measured and reported on its own, so one script can yield several
		// findings for the same block.
		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD)) {
			int methodLength = countMatlabSloc(method);

			// The limit is exclusive: with the default of 60, a function with exactly 60 counted
			// lines passes and one with 61 is reported.
			if (methodLength > maximumFunctionLength) {
				context.createFindingForSimulinkBlock("Function " + method.getName() + " is too long" +
								" (" + methodLength + " source lines).", block,
						RECOMMENDED_ACTION);
			}
		}
	}

	private static int countMatlabSloc(ShallowEntity method) {
		List<IToken> methodTokens = method.includedTokens();
		Set<Integer> codeLines = new HashSet<>();
		for (IToken token : methodTokens) {
			int lineNumber = token.getLineNumber();
			ETokenType type = token.getType();
			//ignore comment lines and empty lines
			if (type == ETokenType.COMMENT || type == ETokenType.EOL) {
				continue;
			}
			// A line holding code followed by a comment still counts, because its code tokens are
			// added even though the comment token is skipped.
			codeLines.add(lineNumber);
		}

		if(TokenStreamUtils.endsWith(methodTokens, ETokenType.END)) {
			return codeLines.size() - 1;
		}
		return codeLines.size();
	}

}
