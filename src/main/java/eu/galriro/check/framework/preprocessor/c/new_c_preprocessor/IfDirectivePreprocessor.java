package eu.galriro.check.framework.preprocessor.c.new_c_preprocessor;

import eu.galriro.check.framework.preprocessor.c.new_c_preprocessor.NewCPreprocessor.FilePreprocessorContext;
import eu.galriro.check.framework.preprocessor.c.new_c_preprocessor.NewCPreprocessor.IncludedFilesContext;
import eu.galriro.check.framework.preprocessor.c.new_c_preprocessor.NewCPreprocessor.PreprocessorException;
import eu.galriro.check.framework.preprocessor.c.new_c_preprocessor.NewCPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.cache4j.ICache;
import org.solmerio.lib.commons.cache4j.SynchronizedCache;
import org.solmerio.lib.commons.cache4j.backend.ECachingStrategy;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;

/**
 * Preprocessor for #if / #ifdef / #ifndef / #elif / #else / #endif preprocessor directives. The defined operator is
 * expanded first, then the remaining macros of the condition are expanded (see {@link NewMacroInvocationPreprocessor})
 * before the condition is evaluated.
 */
public class IfDirectivePreprocessor {

	/** Engine used for actually evaluating if condition expressions. */
	private static final ScriptEngine CONDITIONAL_EVALUATION_ENGINE = new ScriptEngineManager()
			.getEngineByName("JavaScript");
	/** Cache for already calculated conditions. */
	private static final ICache<String, Boolean, NeverThrownRuntimeException> EXPRESSION_CACHE = new SynchronizedCache<>(
			"EXPRESSION_CACHE",
			IfDirectivePreprocessor::evaluateExpression,
			ECachingStrategy.LRU.getBackend(5000));

	/** Pattern to find any kind of conditional start directive token. */
	private static final Pattern IF_DIRECTIVE_START_PATTERN = Pattern.compile("^#\\s*if");

	/** Pattern to find any kind of conditional end directive token. */
	private static final Pattern ENDIF_DIRECTIVE_START_PATTERN = Pattern.compile("^#\\s*endif");

	/** Pattern to find any kind of conditional else if directive token. */
	private static final Pattern ELIF_DIRECTIVE_START_PATTERN = Pattern.compile("^#\\s*elif");

	/** Pattern to find any kind of conditional else directive token. */
	private static final Pattern ELSE_DIRECTIVE_START_PATTERN = Pattern.compile("^#\\s*else");

	/** Maps operator token types to their JavaScript notation. */
	private static final Map<ETokenType, String> ALTERNATIVE_TOKEN_TEXTS = CollectionUtils.asMap(
			Pair.createPair(ETokenType.OROR, "||"),
			Pair.createPair(ETokenType.ANDAND, "&&"),
			Pair.createPair(ETokenType.NOT, "!"),
			Pair.createPair(ETokenType.COMP, "~"),
			Pair.createPair(ETokenType.NOTEQ, "!="),
			Pair.createPair(ETokenType.AND, "&"),
			Pair.createPair(ETokenType.OR, "|"),
			Pair.createPair(ETokenType.XOR, "^"),
			Pair.createPair(ETokenType.ANDEQ, "&="),
			Pair.createPair(ETokenType.OREQ, "|="),
			Pair.createPair(ETokenType.XOREQ, "^="));

	/**
	 * Pattern to match numbers such as 0x0l or 123ul, such that the size or signedness suffix can be stripped
	 * conveniently.
	 */
	private static final Pattern NUMBER_WITH_SIZE_OR_SIGNEDNESS_PATTERN = Pattern
			.compile("([0-9a-fA-F])[uUsSlL]{1,2}\\b");

	/** Start of the JavaScript call that truncates a quotient toward zero, as the integer division of C does. */
	private static final String TRUNCATION_START = "(function (x) { return x < 0 ? Math.ceil(x) : Math.floor(x); })( ";

	/**
	 * Does not perform any deeper checks of the tokens and directly (type safely) returns
	 * if the given token is the start token of an #if / #ifdef / #ifndef directive.
	 */
	protected static boolean isIfDirective(IToken token) {
		// This is a prefix match anchored at the start of the text, so `#ifdef`, `#ifndef` and `#
		// if` all count. The token text must begin with `#`.
		return IF_DIRECTIVE_START_PATTERN.matcher(token.getText()).find();
	}

	/** @see #isIfDirective(IToken) */
	private static boolean isEndIfDirective(IToken token) {
		return ENDIF_DIRECTIVE_START_PATTERN.matcher(token.getText()).find();
	}

	/** @see #isIfDirective(IToken) */
	private static boolean isElifDirective(IToken token) {
		return ELIF_DIRECTIVE_START_PATTERN.matcher(token.getText()).find();
	}

	/** @see #isIfDirective(IToken) */
	private static boolean isElseDirective(IToken token) {
		return ELSE_DIRECTIVE_START_PATTERN.matcher(token.getText()).find();
	}

	/** Checks if {@link #isIfDirective(IToken)}, {@link #isElifDirective(IToken)}, {@link #isElseDirective(IToken)}, or
	 * {@link #isEndIfDirective(IToken)} applies to the token. */
	public static boolean isConditionalDirective(IToken token) {
		return isIfDirective(token) || isElifDirective(token) || isElseDirective(token) || isEndIfDirective(token);
	}

	/** Processes an #ifdef / #ifndef / #if / #elif / #else / #endif preprocessor directive. */
	public static PreprocessorTokenReplacement processIfDirective(
			List<IToken> tokens, int tokenIndex, ConditionalRegionStack conditionalRegionStack,
			FilePreprocessorContext context,
			NewCPreprocessor preprocessor,
			IncludedFilesContext includedFiles) throws PreprocessorException {

		// The directive token's text holds the whole directive line, including the condition.
		IToken currentToken = tokens.get(tokenIndex);

		PreprocessorUsageInformation preprocessorUsageInformation = new PreprocessorUsageInformation();

		if (isIfDirective(currentToken)) {
			if (conditionIsTrue(extractCondition(currentToken), context, preprocessor, preprocessorUsageInformation,
					includedFiles)) {
				// Taken branch: only the directive token is removed, and the region body stays to
				// be processed.
				conditionalRegionStack.pushConditionalRegion(currentToken, true);
				return generateDirectiveRemovalReplacement(tokenIndex, preprocessorUsageInformation, null);
			}
			// The not-taken flag is pushed so that a later #elif or #else may still be taken. The
			// removal ends before the next #elif, #else or #endif at the same nesting level, so
			// that directive is processed next.
			conditionalRegionStack.pushConditionalRegion(currentToken, false);
			int endIndex = findIndexOfNextConditionalEnd(tokens, tokenIndex);
			if (endIndex < 0) {
				return PreprocessorErrorTokenReplacement.createSingleTokenRemoval(
						"could not find if directive region end", includedFiles.getCurrentIncludeHierarchy(),
						tokenIndex,
						preprocessorUsageInformation);
			}
			return new PreprocessorTokenReplacement(Collections.emptyList(), tokenIndex, endIndex,
					preprocessorUsageInformation);
		} else if (isElifDirective(currentToken)) {

			// An #elif with no open region yields an error replacement that drops only this token.
			if (conditionalRegionStack.isEmpty()) {
				return generateUnbalancedIfDirectivesReplacement(tokenIndex, includedFiles,
						preprocessorUsageInformation);
			}

			Pair<IToken, Boolean> previousRegion = conditionalRegionStack.popConditionalRegion();

			// The condition is evaluated only when no earlier branch of the chain was included.
			// Otherwise it is neither evaluated nor recorded as a macro dependency.
			if (!previousRegion.getSecond() && conditionIsTrue(extractCondition(currentToken), context, preprocessor,
					preprocessorUsageInformation, includedFiles)) {
				conditionalRegionStack.pushConditionalRegion(currentToken, true);
				return generateDirectiveRemovalReplacement(tokenIndex, preprocessorUsageInformation, previousRegion);
			}

			// The flag from the earlier branch is carried over, so once one branch was included,
			// every later #elif and #else region is removed.
			conditionalRegionStack.pushConditionalRegion(currentToken, previousRegion.getSecond());
			return generateRegionRemovalReplacement(tokens, tokenIndex, includedFiles, preprocessorUsageInformation,
					previousRegion);

		} else if (isElseDirective(currentToken)) {
			if (conditionalRegionStack.isEmpty()) {
				return generateUnbalancedIfDirectivesReplacement(tokenIndex, includedFiles,
						preprocessorUsageInformation);
			}

			Pair<IToken, Boolean> previousRegion = conditionalRegionStack.popConditionalRegion();
			// An #else region is removed when an earlier branch was included, and kept otherwise.
			if (previousRegion.getSecond()) {
				conditionalRegionStack.pushConditionalRegion(currentToken, previousRegion.getSecond());
				return generateRegionRemovalReplacement(tokens, tokenIndex, includedFiles, preprocessorUsageInformation,
						previousRegion);
			}

			conditionalRegionStack.pushConditionalRegion(currentToken, true);

			return generateDirectiveRemovalReplacement(tokenIndex, preprocessorUsageInformation, previousRegion);

		} else if (isEndIfDirective(currentToken)) {
			if (conditionalRegionStack.isEmpty()) {
				return generateUnbalancedIfDirectivesReplacement(tokenIndex, includedFiles,
						preprocessorUsageInformation);
			}

			// #endif closes the chain: the entry is popped and nothing is pushed back.
			Pair<IToken, Boolean> previousRegion = conditionalRegionStack.popConditionalRegion();
			return generateDirectiveRemovalReplacement(tokenIndex, preprocessorUsageInformation, previousRegion);

		}
		// This is reached only when the caller passes a token for which isConditionalDirective
		// does not hold.
		CCSMAssert.fail("should not be reachable");
		return null;
	}

	/**
	 * Removes only the directive that has no matching open region.
	 */
	private static PreprocessorErrorTokenReplacement generateUnbalancedIfDirectivesReplacement(
			int tokenIndex, IncludedFilesContext includedFiles,
			PreprocessorUsageInformation preprocessorUsageInformation) {
		return PreprocessorErrorTokenReplacement.createSingleTokenRemoval("unbalanced if directives",
				includedFiles.getCurrentIncludeHierarchy(),
				tokenIndex, preprocessorUsageInformation);
	}

	/** Returns a replacement that removes the directive and updates the previous directive whose type is given. */
	private static PreprocessorTokenReplacement generateDirectiveRemovalReplacement(
			int tokenIndex,
			PreprocessorUsageInformation preprocessorUsageInformation, Pair<IToken, Boolean> previousRegion) {
		// A null previous region happens only for an opening #if, which has no earlier directive
		// to update.
		if (previousRegion == null) {
			return new PreprocessorTokenReplacement(Collections.emptyList(), tokenIndex, tokenIndex + 1,
					preprocessorUsageInformation);
		}
		return new PreprocessorConditionalTokenReplacement(previousRegion.getFirst(), Collections.emptyList(),
				tokenIndex, tokenIndex + 1, preprocessorUsageInformation);
	}

	/**
	 * Returns a replacement that remove a region (such as a false if or elif region) and updates the previous regions
	 * directive type.
	 */
	private static PreprocessorTokenReplacement generateRegionRemovalReplacement(
			List<IToken> tokens, int ifDefDirectiveIndex,
			IncludedFilesContext includedFiles, PreprocessorUsageInformation preprocessorUsageInformation,
			Pair<IToken, Boolean> previousRegion) {
		// The search starts after the #elif or #else itself, so the region runs up to the next
		// directive of the same chain.
		int endIndex = findIndexOfNextConditionalEnd(tokens, ifDefDirectiveIndex);
		if (endIndex < 0) {
			return PreprocessorErrorTokenReplacement.createSingleTokenRemoval(
					"could not find if directive region end", includedFiles.getCurrentIncludeHierarchy(),
					ifDefDirectiveIndex,
					preprocessorUsageInformation);
		}
		return new PreprocessorConditionalTokenReplacement(previousRegion.getFirst(), Collections.emptyList(),
				ifDefDirectiveIndex, endIndex, preprocessorUsageInformation);
	}

	/** Finds the index the next conditional directive end for the current conditional directive start token. */
	private static int findIndexOfNextConditionalEnd(List<IToken> tokens, int conditionalTokenIndex) {
		// Nested #if ... #endif blocks are skipped. Example with directives at indices 0 to 4,
		// `#if A`, `#if B`, `#else`, `#endif`, `#endif`: nesting is 1 at index 1, index 2 is
		// ignored, index 3 brings nesting back to 0, and index 4 is returned.
		int nesting = 0;
		for (int i = conditionalTokenIndex + 1; i < tokens.size(); i++) {
			// An #if increments nesting before the end test, so it can never end the region
			// itself.
			if (isIfDirective(tokens.get(i))) {
				nesting++;
			}

			boolean endif = isEndIfDirective(tokens.get(i));
			if (nesting == 0
					&& (endif || isElseDirective(tokens.get(i)) || isElifDirective(tokens.get(i)))) {
				return i;
			}

			if (endif && nesting > 0) {
				nesting--;
			}
		}

		// -1 signals an unterminated region, which callers turn into an error replacement.
		return -1;
	}

	/**
	 * Extracts the condition contained within a conditional preprocessor directive.
	 */
	private static List<IToken> extractCondition(IToken token) {
		// Remove leading #
		String content = token.getText().trim().substring(1);
		// The text is rescanned without the `#`, so the first sub-token is the directive keyword.
		List<IToken> subTokens = CollectionUtils.filter(ScannerUtils.getTokens(content, token.getLanguage()),
				subToken -> subToken.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT);
		// Tokens are [<if/ifndef/ifdef/elif>, <condition>...]
		if (subTokens.size() == 2 && subTokens.get(0).getText().equals("ifdef")) {
			// #ifdef X becomes `defined(X)` and #ifndef X becomes `!defined(X)`, so every form
			// goes through the same defined expansion. This applies only to exactly two
			// sub-tokens. Any other count takes the generic branch.
			return NewCPreprocessingUtils.scanMacroContent("defined(" + subTokens.get(1).getText() + ")");
		} else if (subTokens.size() == 2 && subTokens.get(0).getText().equals("ifndef")) {
			return NewCPreprocessingUtils.scanMacroContent("!defined(" + subTokens.get(1).getText() + ")");
		} else {
			// Drops the keyword and keeps the rest as the condition.
			return subTokens.subList(1, subTokens.size());
		}
	}

	/** Evaluates a condition. */
	private static boolean conditionIsTrue(
			List<IToken> condition, FilePreprocessorContext context,
			NewCPreprocessor preprocessor,
			PreprocessorUsageInformation preprocessorUsageInformation,
			IncludedFilesContext includedFiles)
			throws PreprocessorException {

		List<IToken> processedCondition = new ArrayList<>();

		// defined must be expanded before macros. Otherwise the name in `defined(X)` would be
		// replaced by the body of X.
		List<IToken> unprocessedCondition = expandDefinedOperators(condition, context, preprocessorUsageInformation,
				includedFiles);

		for (int i = 0; i < unprocessedCondition.size(); i++) {
			IToken currentToken = unprocessedCondition.get(i);
			// Expanded tokens go straight into processedCondition and are not rescanned by this
			// loop.
			Optional<MacroDefinition> macro = context.findMacroDefinition(currentToken, includedFiles);
			if (macro.isPresent()) {
				NewMacroInvocationPreprocessor macroInvocationPreprocessor = new NewMacroInvocationPreprocessor(
						preprocessor.getExpansionStepsLogger());
				PreprocessorTokenReplacement replacement = macroInvocationPreprocessor.expandTopLevelMacroInvocation(i,
						unprocessedCondition, macro.get(), context,
						includedFiles);
				// If no tokens were consumed, the macro name stays an identifier, and the check
				// below then makes the condition false.
				if (replacement != null && replacement.countReplacedTokens() != 0) {
					processedCondition.addAll(replacement.replacementTokens);
					preprocessorUsageInformation.addFrom(replacement.preprocessorUsageInformation);
					// Jumps past the consumed tokens. The -1 offsets the loop increment.
					i = replacement.originalTokensEndIndex - 1;
				} else {
					processedCondition.add(currentToken);
				}
			} else {
				processedCondition.add(currentToken);
			}
		}

		if (processedCondition.isEmpty() || TokenStreamUtils.containsAny(processedCondition, ETokenType.IDENTIFIER)) {
			// if the processed condition contains one or more undefined identifiers, we consider the region to be
			// disabled
			return false;
		}

		if (processedCondition.size() == 1
				&& processedCondition.get(0).getType() == ETokenType.INTEGER_LITERAL) {
			// This shortcut avoids the script engine. Suffixes and the radix prefix are stripped first, e.g.
			// `1UL` gives true and `0L` gives false; any nonzero digit makes the literal true.
			return !processedCondition.get(0).getText().replaceAll("[uUlL]+$", "").replaceFirst("^0[xXbB]", "")
					.matches("[0']*");
		}
		// The directive's own comments are already gone (see extractCondition); this drops those
		// that a macro's replacement text brings in.
		processedCondition = CollectionUtils.filter(processedCondition,
				token -> token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT);
		for (IToken token : processedCondition) {
			// Any other token makes the condition false instead of reaching the engine.
			if (!isEvaluableConditionToken(token)) {
				// only literals, operators and parentheses form a valid preprocessor condition
				return false;
			}
		}
		// Example: `1 && (2UL > 1)` becomes "1 && ( 2UL > 1 )" and then "1 && ( 2 > 1 )".
		String expression = concatToJavascriptExpression(processedCondition);
		expression = stripNumberSuffixes(expression);

		// Results are cached by the final expression text in an LRU cache of 5000 entries. The
		// engine runs only on a cache miss.
		return EXPRESSION_CACHE.obtain(expression);
	}

	/** Returns whether the token may be part of a condition expression passed to the evaluation engine. */
	private static boolean isEvaluableConditionToken(IToken token) {
		ETokenType type = token.getType();
		String text = token.getText();
		if (type == ETokenType.LPAREN || type == ETokenType.RPAREN) {
			return true;
		}
		// Brackets and dotted non-literals are rejected, so member or array access never reaches
		// the engine. Dotted literals such as `1.5` still pass.
		if (type == ETokenType.LBRACK || type == ETokenType.RBRACK || text.contains(".") && !type.getTokenClass()
				.equals(ETokenType.ETokenClass.LITERAL)) {
			return false;
		}
		ETokenType.ETokenClass tokenClass = type.getTokenClass();
		// `true` and `false` are accepted by text, whatever token class the scanner assigns them.
		return tokenClass == ETokenType.ETokenClass.LITERAL || tokenClass == ETokenType.ETokenClass.OPERATOR
				|| "true".equals(text) || "false".equals(text);
	}

	/**
	 * Joins tokens with single spaces. Operator types in ALTERNATIVE_TOKEN_TEXTS are written in
	 * their symbol form whatever their source spelling, and all other tokens keep their text. A
	 * division is wrapped in a truncation toward zero, as the integer division of C does.
	 */
	public static String concatToJavascriptExpression(List<IToken> conditionTokens) {

		StringBuilder builder = new StringBuilder();
		// Per parenthesis depth: where the current chain of `*`, `/` and `%` starts, and whether a
		// truncation there waits for the end of the divisor.
		int[] chainStarts = new int[conditionTokens.size() + 1];
		boolean[] divisionOpen = new boolean[conditionTokens.size() + 1];
		int depth = 0;
		boolean operandEnded = false;

		for (IToken token : conditionTokens) {
			String text = ALTERNATIVE_TOKEN_TEXTS.getOrDefault(token.getType(), token.getText());
			if (token.getType() == ETokenType.RPAREN && depth > 0) {
				depth--;
			}
			if ("/".equals(text)) {
				builder.insert(chainStarts[depth], TRUNCATION_START);
				divisionOpen[depth] = true;
			}
			builder.append(text).append(' ');
			if (token.getType() == ETokenType.LPAREN) {
				depth++;
				chainStarts[depth] = builder.length();
				divisionOpen[depth] = false;
				operandEnded = false;
			} else if (token.getType() == ETokenType.RPAREN
					|| token.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL) {
				if (divisionOpen[depth]) {
					builder.append(") ");
					divisionOpen[depth] = false;
				}
				operandEnded = true;
			} else if (operandEnded && !"*".equals(text) && !"/".equals(text) && !"%".equals(text)) {
				chainStarts[depth] = builder.length();
				operandEnded = false;
			} else {
				operandEnded = false;
			}
		}

		return builder.toString().trim();
	}

	private static String stripNumberSuffixes(String expression) {
		// `$1` keeps the digit before the suffix, e.g. `10UL` becomes `10` and `0x1fL` becomes
		// `0x1f`.
		return NUMBER_WITH_SIZE_OR_SIGNEDNESS_PATTERN.matcher(expression).replaceAll("$1");
	}

	/**
	 * Replaces `defined X` and `defined(X)` with the integer literal 1 when X is a known macro,
	 * and 0 otherwise.
	 */
	private static List<IToken> expandDefinedOperators(
			List<IToken> tokens, FilePreprocessorContext context,
			PreprocessorUsageInformation preprocessorUsageInformation,
			IncludedFilesContext includedFiles) {
		List<IToken> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			IToken macroToken;
			// A `defined` not followed by a macro name ends the scan, and all remaining tokens are
			// left out of the result.
			if (token.getType() == ETokenType.IDENTIFIER && token.getText().equals("defined")) {

				if (TokenStreamUtils.hasTokenTypeSequence(tokens, i + 1, ETokenType.LPAREN,
						ETokenType.IDENTIFIER, ETokenType.RPAREN)) {
					macroToken = tokens.get(i + 2);
					// Skips `( X )`. With the loop increment, the next token read is the one after
					// `)`.
					i += 3;
				} else if (TokenStreamUtils.hasTokenTypeSequence(tokens, i + 1, ETokenType.IDENTIFIER)) {
					macroToken = tokens.get(i + 1);
					i += 1;
				} else {
					// no macro name follows the defined operator
					break;
				}

				Optional<MacroDefinition> macro = context.findMacroDefinition(macroToken, includedFiles);
				String value;
				if (macro.isPresent()) {
					value = "1";
					// A dependency is recorded only for a macro that exists. An absent macro adds
					// nothing.
					preprocessorUsageInformation.addMacroDefinitionDependencyOn(macro.get());
				} else {
					value = "0";
				}
				// The literal keeps the position and origin of the `defined` token.
				result.add(token.newToken(ETokenType.INTEGER_LITERAL, token.getOffset(), token.getLineNumber(),
						value, token.getOriginId()));
			} else {
				result.add(token);
			}
		}
		return result;
	}

	/**
	 * Loader for EXPRESSION_CACHE. Script errors and result types other than Boolean or Number
	 * count as false.
	 */
	private static Boolean evaluateExpression(String expression) {
		try {
			Object result;
			// Evaluation is synchronized on the shared engine instance.
			synchronized (CONDITIONAL_EVALUATION_ENGINE) {
				result = CONDITIONAL_EVALUATION_ENGINE.eval(expression);
			}

			if (result instanceof Boolean) {
				return (Boolean) result;
			} else if (result instanceof Number) {
				return 0 != ((Number) result).doubleValue();
			}

			return false;
		} catch (ScriptException e) {
			return false;
		}
	}

	/**
	 * Stack of open conditional chains, with the innermost on top. The flag records whether this
	 * or an earlier branch of the chain was included. #elif and #else replace the top entry with
	 * their own token and carry the flag.
	 */
	static class ConditionalRegionStack {
		private final ArrayDeque<Pair<IToken, Boolean>> conditionalRegions = new ArrayDeque<>();

		private void pushConditionalRegion(IToken currentToken, boolean currentOrPreviousRegionIsIncluded) {
			conditionalRegions.push(new Pair<>(currentToken, currentOrPreviousRegionIsIncluded));
		}

		private Pair<IToken, Boolean> popConditionalRegion() {
			return conditionalRegions.pop();
		}

		public boolean isEmpty() {
			return conditionalRegions.isEmpty();
		}
	}

}
