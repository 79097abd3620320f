package eu.galriro.check.simulink;

import com.google.common.annotations.VisibleForTesting;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.ruleset.EMaab2019bRule;
import eu.galriro.check.framework.core.ruleset.RulesetMaab2019b;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * See MAAB na_0017. This check analyzes the number of function calls
 * inside Matlab function blocks.
 *
 * The check traverses encountered function calls, but does not follow them into
 * library functions, that are not declared inside the Matlab function block.
 * Every level of function calls (including the first) counts towards the
 * function call depth. Recursive calls (cycles) are not followed.
 */
@Check(
	name = "Number of called function levels",
	description = "Implements MAAB na_0017.\n\n" +
		"The function call depth (i.e., call stack levels) inside a matlab function block " +
		"should be limited to improve program readability. This check analyzes " +
		"function definitions and calls inside matlab function blocks. The first " +
		"function in a matlab function block counts as the first level.\n\n" +
		"For further description (copyrighted), please visit the [MAAB website](https://mathworks.com/help/releases/R2019b/simulink/mdl_gd/maab/"
		+ "na_0017numberofcalledfunctionlevels.html).",
	languages = {ELanguage.SIMULINK }
)
@RulesetMaab2019b(EMaab2019bRule.NA_0017)
public class SimulinkFunctionCallDepthCheck extends CheckImplementationBase {

	// Owned by this check instance; execute adds the configured depth to it before any
	// finding is created.
	private final FindingPropertyList properties = FindingPropertyList.singleton(
			"Recommended Action", "Reduce the number of (nested) function calls" +
					" in the block below the configured threshold.");

	/** Maximum call depth threshold. Default is 3. */
	@CheckOption(
			name = "Maximum function call depth",
			description = "Maximum allowed number of function call levels."
	)
	private int maximumFunctionCallDepth = 3;

	// Parses each MATLAB script of a block into shallow entities so that function definitions and
	// their statements can be inspected.
	private LocalCodeSnippetParser matlabParser;

	// Matches any identifier directly followed by '(', whether it names a function or not, and
	// captures the identifier as group 1.
	private static final TokenPattern FUNCTION_CALL_PATTERN = new TokenPattern()
			.sequence(ETokenType.IDENTIFIER).group(1)
			.sequence(ETokenType.LPAREN);

	// Two identifiers in a row; only applied at the start of a statement, where it marks command
	// syntax such as "hold on".
	private static final TokenPattern COMMAND_SYNTAX_CALL_PATTERN = new TokenPattern()
			.sequence(ETokenType.IDENTIFIER).group(1)
			.sequence(ETokenType.IDENTIFIER);

	public SimulinkFunctionCallDepthCheck() {
		this.matlabParser = new LocalCodeSnippetParser(ELanguage.MATLAB);
	}

	@Override
	public void execute() throws CheckException {
		properties.addProperty("Max. configured call depth",
					maximumFunctionCallDepth);
		SimulinkModel model = context.getSimulinkModel();
		// Each script of each block is checked separately and produces at most one finding.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			for (String script : SimulinkUtils.extractMatlabScriptsFromBlock(block)) {
				checkFunctionCallDepthInMatlabScript(block, script);
			}
		}
	}

	/**
	 * Check method calls depth in a Matlab script.
	 */
	private void checkFunctionCallDepthInMatlabScript(SimulinkBlock block, String script) {
		List<ShallowEntity> entities = matlabParser.parseTopLevel(script);
		List<ShallowEntity> functions =
				ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD);
		// A script without any function definition yields no finding.
		if (functions.isEmpty()) {
			return;
		}

		// A later definition with the same name replaces the earlier one's call list.
		Map<String, List<String>> callMap = new HashMap<>();
		for (ShallowEntity method : functions) {
			List<String> calledMethods = getCalledMethodNames(method);
			callMap.put(method.getName(), calledMethods);
		}

		// The first function of the script is the entry point and counts as level one.
		List<String> deepFunctionCallTrace =
				findDeepFunctionCallDepth(callMap, functions.get(0).getName(), maximumFunctionCallDepth);
		if (deepFunctionCallTrace != null) {
			String functionList = String.join("->", deepFunctionCallTrace);
			context.createFindingForSimulinkBlock("Function call depth " + deepFunctionCallTrace.size() +
							" with stack " + functionList, block,
					properties);
		}
	}

	/** searches for call stacks deeper than the given threshold. If one is found, it is returned*/
	@VisibleForTesting
	/* package */ static List<String> findDeepFunctionCallDepth(Map<String, List<String>> callMap,
															  String mainFunctionName,
															  int maximumFunctionCallDepth) {
		// Paths are appended at the tail and popped from the head, so the search is breadth-first:
		// every path of length n is examined before any of length n + 1. The returned path is
		// therefore one of the shortest ones over the limit, with exactly threshold + 1 entries.
		Deque<List<String>> stacksToExplore = new ArrayDeque<>();
		stacksToExplore.add(Collections.singletonList(mainFunctionName));

		while (!stacksToExplore.isEmpty()) {
			List<String> stack = stacksToExplore.pop();
			int currentDepth = stack.size();

			// With threshold 3, main calling a, a calling b and b calling c gives [main, a, b, c]
			// of size 4, reported as "Function call depth 4 with stack main->a->b->c". Paths are
			// never extended past threshold + 1.
			if (currentDepth > maximumFunctionCallDepth) {
				return stack;
			}

			String lastFunction = CollectionUtils.getLast(stack);
			// A called name without its own entry is not declared in the block and does not count
			// as a level.
			for (String calledFunction : callMap.getOrDefault(lastFunction, Collections.emptyList())) {
				/* Functions without an entry in the callMap are not explored any further.
				   If we encounter a function that is already on the stack (cycle), we skip it. */
				if(!callMap.containsKey(calledFunction) || stack.contains(calledFunction)) {
					continue;
				}

				ArrayList<String> newStack = new ArrayList<>(stack);
				newStack.add(calledFunction);
				stacksToExplore.add(newStack);
			}

		}

		// No path exceeds the threshold.
		return null;
	}

	/** we consider all statements which contain a function call. */
	private static List<String> getCalledMethodNames(ShallowEntity method) {
		List<String> calledMethods = new ArrayList<>();
		// Call names are collected in statement order and may contain duplicates.
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(
				method.getChildren(), EShallowEntityType.STATEMENT)) {

			// basic function call: "FUNC(a, b)"
			List<TokenPatternMatch> matches = FUNCTION_CALL_PATTERN.findAll(
					statement.includedTokens());
			for(TokenPatternMatch match : matches) {
				String calledMethodName = match.groupString(1);
				calledMethods.add(calledMethodName);
			}

			// command syntax call: "FUNC a b" is equivalent to "FUNC('a','b')"
			TokenPatternMatch match = COMMAND_SYNTAX_CALL_PATTERN.matchAtStartOf(
					statement.includedTokens());
			if (match != null) {
				String calledMethodName = match.groupString(1);
				calledMethods.add(calledMethodName);
			}
		}
		return calledMethods;
	}
}
