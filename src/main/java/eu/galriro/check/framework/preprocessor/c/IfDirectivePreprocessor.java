package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.FilePreprocessorContext;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.IncludedFilesContext;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorException;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Preprocessor for the conditional directives (#if, #ifdef, #ifndef, #elif, #else, #endif) of {@link CPreprocessor}:
 * it removes the directives and the regions whose conditions are false. In a condition, <code>defined</code> is
 * evaluated first, then the macros are expanded; a condition that still holds a name is false, the others are
 * evaluated by the JavaScript engine of <code>javax.script</code>.
 */
public final class IfDirectivePreprocessor {

	/** Engine that evaluates the conditions. */
	private static final ScriptEngine CONDITIONAL_EVALUATION_ENGINE = new ScriptEngineManager()
			.getEngineByName("JavaScript");

	/** The values of the conditions evaluated so far. */
	private static final Map<String, Boolean> EXPRESSION_CACHE = new ConcurrentHashMap<>();

	/** The start of the directives that open a conditional region. */
	private static final Pattern IF_PATTERN = Pattern.compile("^#\\s*if");

	/** The start of #elif. */
	private static final Pattern ELIF_PATTERN = Pattern.compile("^#\\s*elif");

	/** The start of #else. */
	private static final Pattern ELSE_PATTERN = Pattern.compile("^#\\s*else");

	/** The start of #endif. */
	private static final Pattern ENDIF_PATTERN = Pattern.compile("^#\\s*endif");

	/** A number with size or signedness suffix, e.g. <code>10UL</code>. */
	private static final Pattern NUMBER_SUFFIX_PATTERN = Pattern.compile("([0-9a-fA-F])[uUlL]{1,3}\\b");

	/** Hidden constructor. */
	private IfDirectivePreprocessor() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the token is an #if, #ifdef or #ifndef directive. */
	static boolean isIfDirective(IToken token) {
		return IF_PATTERN.matcher(token.getText()).find();
	}

	/** Returns whether the token is any conditional directive. */
	public static boolean isConditionalDirective(IToken token) {
		String text = token.getText();
		return isIfDirective(token) || ELIF_PATTERN.matcher(text).find() || ELSE_PATTERN.matcher(text).find()
				|| ENDIF_PATTERN.matcher(text).find();
	}

	/**
	 * Processes the conditional directive at the given index: removes it and, if its region is not taken, the region
	 * up to the next directive of the same chain.
	 */
	public static PreprocessorTokenReplacement processIfDirective(List<IToken> tokens, int tokenIndex,
			ConditionalRegionStack stack, FilePreprocessorContext context, CPreprocessor preprocessor,
			IncludedFilesContext includedFiles) throws PreprocessorException {
		IToken token = tokens.get(tokenIndex);
		PreprocessorUsageInformation usage = new PreprocessorUsageInformation();
		boolean taken;
		if (isIfDirective(token)) {
			taken = conditionIsTrue(extractCondition(token), context, preprocessor, usage, includedFiles);
			stack.regions.push(Pair.createPair(token, taken));
		} else if (stack.regions.isEmpty()) {
			return PreprocessorTokenReplacement.createSingleTokenRemovalWithError("unbalanced if directives",
					includedFiles.getCurrentIncludeHierarchy(), tokenIndex, usage);
		} else if (ENDIF_PATTERN.matcher(token.getText()).find()) {
			stack.regions.pop();
			return new PreprocessorTokenReplacement(Collections.emptyList(), tokenIndex, tokenIndex + 1, usage);
		} else {
			boolean earlierTaken = stack.regions.pop().getSecond();
			taken = !earlierTaken && (ELSE_PATTERN.matcher(token.getText()).find()
					|| conditionIsTrue(extractCondition(token), context, preprocessor, usage, includedFiles));
			stack.regions.push(Pair.createPair(token, earlierTaken || taken));
		}
		if (taken) {
			return new PreprocessorTokenReplacement(Collections.emptyList(), tokenIndex, tokenIndex + 1, usage);
		}
		int endIndex = findIndexOfNextConditionalEnd(tokens, tokenIndex);
		if (endIndex < 0) {
			return PreprocessorTokenReplacement.createSingleTokenRemovalWithError(
					"could not find if directive region end", includedFiles.getCurrentIncludeHierarchy(), tokenIndex,
					usage);
		}
		return new PreprocessorTokenReplacement(Collections.emptyList(), tokenIndex, endIndex, usage);
	}

	/** Returns the index of the #elif, #else or #endif that ends the region of the directive at the given index. */
	private static int findIndexOfNextConditionalEnd(List<IToken> tokens, int directiveIndex) {
		int nesting = 0;
		for (int i = directiveIndex + 1; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.PREPROCESSOR_DIRECTIVE) {
				continue;
			}
			if (isIfDirective(token)) {
				nesting++;
			} else if (nesting == 0 && isConditionalDirective(token)) {
				return i;
			} else if (ENDIF_PATTERN.matcher(token.getText()).find()) {
				nesting--;
			}
		}
		return -1;
	}

	/** Returns the condition of the directive; #ifdef X and #ifndef X become (!)defined(X). */
	private static List<IToken> extractCondition(IToken token) {
		String content = CPreprocessingUtils.replaceLineContinuationChars(token.getText()).trim().substring(1);
		List<IToken> subTokens = CPreprocessingUtils.scanMacroContent(content, token.getLanguage());
		subTokens.removeIf(CPreprocessingUtils::isCommentToken);
		if (subTokens.size() == 2 && subTokens.get(0).getText().equals("ifdef")) {
			return CPreprocessingUtils.scanMacroContent("defined(" + subTokens.get(1).getText() + ")",
					token.getLanguage());
		}
		if (subTokens.size() == 2 && subTokens.get(0).getText().equals("ifndef")) {
			return CPreprocessingUtils.scanMacroContent("!defined(" + subTokens.get(1).getText() + ")",
					token.getLanguage());
		}
		return subTokens.subList(1, subTokens.size());
	}

	/** Evaluates the condition. */
	private static boolean conditionIsTrue(List<IToken> condition, FilePreprocessorContext context,
			CPreprocessor preprocessor, PreprocessorUsageInformation usage, IncludedFilesContext includedFiles)
			throws PreprocessorException {
		List<IToken> withDefinedValues = new ArrayList<>();
		for (int i = 0; i < condition.size(); i++) {
			IToken token = condition.get(i);
			if (!"defined".equals(token.getText())) {
				withDefinedValues.add(token);
				continue;
			}
			IToken name;
			if (TokenStreamUtils.hasTokenTypeSequence(condition, i + 1, ETokenType.LPAREN, ETokenType.IDENTIFIER,
					ETokenType.RPAREN)) {
				name = condition.get(i + 2);
				i += 3;
			} else if (i + 1 < condition.size() && MacroDefinition.textCouldBeMacroName(condition.get(i + 1).getText())) {
				name = condition.get(i + 1);
				i += 1;
			} else {
				return false;
			}
			boolean defined = context.findMacroDefinition(name, includedFiles).isPresent();
			context.findMacroDefinition(name, includedFiles).ifPresent(usage::addMacroDefinitionDependencyOn);
			withDefinedValues.add(token.newToken(ETokenType.INTEGER_LITERAL, token.getOffset(), token.getLineNumber(),
					defined ? "1" : "0", token.getOriginId()));
		}
		List<IToken> expanded = new ArrayList<>(new MacroInvocationPreprocessor(preprocessor.getExpansionStepsLogger())
				.expandMacrosInTokenList(withDefinedValues, Collections.emptyList(), context,
						new MacroInvocationPreprocessor.TokenDisablingContext(), usage, includedFiles)
				.getFirst());
		expanded.removeIf(token -> MacroInvocationPreprocessor.isBlockerToken(token)
				|| CPreprocessingUtils.isCommentToken(token));
		if (expanded.isEmpty()) {
			return false;
		}
		for (IToken token : expanded) {
			ETokenType.ETokenClass tokenClass = token.getType().getTokenClass();
			boolean evaluable = token.getType() == ETokenType.LPAREN || token.getType() == ETokenType.RPAREN
					|| tokenClass == ETokenType.ETokenClass.OPERATOR
					|| tokenClass == ETokenType.ETokenClass.LITERAL && token.getType() != ETokenType.STRING_LITERAL;
			if (!evaluable) {
				return false;
			}
		}
		// The new preprocessor writes the expression the same way, C's integer division included.
		String expression = eu.galriro.check.framework.preprocessor.c.new_c_preprocessor.IfDirectivePreprocessor
				.concatToJavascriptExpression(expanded);
		return EXPRESSION_CACHE.computeIfAbsent(
				NUMBER_SUFFIX_PATTERN.matcher(expression).replaceAll("$1"),
				IfDirectivePreprocessor::evaluateExpression);
	}

	/** Evaluates the JavaScript expression; errors and values other than booleans and numbers count as false. */
	private static boolean evaluateExpression(String expression) {
		try {
			Object result;
			synchronized (CONDITIONAL_EVALUATION_ENGINE) {
				result = CONDITIONAL_EVALUATION_ENGINE.eval(expression);
			}
			if (result instanceof Boolean value) {
				return value;
			}
			return result instanceof Number number && number.doubleValue() != 0;
		} catch (ScriptException e) {
			return false;
		}
	}

	/**
	 * The open conditional chains, innermost on top, each with its last directive and whether one of its regions was
	 * taken.
	 */
	static class ConditionalRegionStack {

		/** The open chains. */
		private final ArrayDeque<Pair<IToken, Boolean>> regions = new ArrayDeque<>();
	}
}
