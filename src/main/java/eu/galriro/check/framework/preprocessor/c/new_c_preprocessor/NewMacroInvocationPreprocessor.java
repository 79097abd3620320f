package eu.galriro.check.framework.preprocessor.c.new_c_preprocessor;

import eu.galriro.check.framework.preprocessor.c.MacroExpansionStepsLogger;
import eu.galriro.check.framework.preprocessor.c.new_c_preprocessor.NewCPreprocessor.FilePreprocessorContext;
import eu.galriro.check.framework.preprocessor.c.new_c_preprocessor.NewCPreprocessor.IncludedFilesContext;
import eu.galriro.check.framework.preprocessor.c.new_c_preprocessor.NewCPreprocessor.PreprocessorException;
import eu.galriro.check.framework.preprocessor.c.new_c_preprocessor.NewCPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Expands macro invocations for the {@link NewCPreprocessor}: the arguments of a function-like macro are expanded
 * (except next to <code>#</code> and <code>##</code>), substituted, stringified and concatenated, and the result is
 * rescanned for further macros, with the macros being expanded disabled ("painted blue" in the C standard).
 */
public class NewMacroInvocationPreprocessor {

	/** Logs the expansion steps. */
	private final MacroExpansionStepsLogger expansionStepsLogger;

	/** The tokens that may never be expanded again, because their macro was disabled when they were rescanned. */
	private final IdentityHashSet<IToken> bluePaintedTokens = new IdentityHashSet<>();

	/** Constructor. */
	public NewMacroInvocationPreprocessor(MacroExpansionStepsLogger expansionStepsLogger) {
		this.expansionStepsLogger = expansionStepsLogger;
	}

	/**
	 * Expands the invocation of the macro at the given index of the tokens. Returns null if the name is not invoked
	 * (a function-like macro without arguments).
	 */
	public PreprocessorTokenReplacement expandTopLevelMacroInvocation(int tokenIndex, List<IToken> tokens,
			MacroDefinition macro, FilePreprocessorContext context, IncludedFilesContext includedFiles)
			throws PreprocessorException {
		PreprocessorUsageInformation usage = new PreprocessorUsageInformation();
		Expansion expansion = expand(tokens, tokenIndex, macro, new HashSet<>(), context, includedFiles, usage);
		if (expansion == null) {
			return null;
		}
		return new PreprocessorTokenReplacement(expansion.tokens, tokenIndex, expansion.endIndex, usage);
	}

	/** Returns the expansion of the invocation of the macro at the index, or null if the name is not invoked. */
	private Expansion expand(List<IToken> tokens, int index, MacroDefinition macro, Set<String> disabledMacros,
			FilePreprocessorContext context, IncludedFilesContext includedFiles, PreprocessorUsageInformation usage)
			throws PreprocessorException {
		usage.addMacroContentDependencyOn(macro);
		int endIndex = index + 1;
		Map<String, List<IToken>> arguments = new HashMap<>();
		if (macro.isFunctionMacro) {
			if (!TokenStreamUtils.hasTokenTypeSequence(tokens, index + 1, ETokenType.LPAREN)) {
				return null;
			}
			int closing = TokenStreamUtils.findMatchingClosingToken(tokens, index + 2, ETokenType.LPAREN,
					ETokenType.RPAREN);
			if (closing < 0) {
				throw new PreprocessorException("unclosed arguments of macro " + macro.macroName);
			}
			arguments = mapArguments(macro, tokens.subList(index + 2, closing));
			endIndex = closing + 1;
		}
		expansionStepsLogger.logStatusMessage("expanding", macro::toString);
		List<IToken> substituted = substitute(macro, arguments, disabledMacros, context, includedFiles, usage);
		Set<String> disabledInRescan = new HashSet<>(disabledMacros);
		disabledInRescan.add(macro.macroName);
		return new Expansion(expandAll(substituted, disabledInRescan, context, includedFiles, usage), endIndex);
	}

	/** Maps the parameter names to the argument tokens; the variadic parameter takes the remaining arguments. */
	private static Map<String, List<IToken>> mapArguments(MacroDefinition macro, List<IToken> argumentTokens)
			throws PreprocessorException {
		List<List<IToken>> arguments = TokenStreamUtils.splitWithNesting(argumentTokens, ETokenType.COMMA,
				ETokenType.LPAREN, ETokenType.RPAREN);
		int parameterCount = macro.parameterNames.size();
		if (arguments.size() > parameterCount && !macro.hasVariadicParameter && !(parameterCount == 0
				&& arguments.size() == 1 && arguments.get(0).isEmpty())) {
			throw new PreprocessorException("macro " + macro.macroName + " takes " + parameterCount + " arguments");
		}
		Map<String, List<IToken>> result = new HashMap<>();
		for (int i = 0; i < parameterCount; i++) {
			List<IToken> argument = Collections.emptyList();
			if (macro.hasVariadicParameter && i == parameterCount - 1 && i < arguments.size()) {
				int start = i;
				for (int k = 0; k < i; k++) {
					start += arguments.get(k).size();
				}
				argument = argumentTokens.subList(start, argumentTokens.size());
			} else if (i < arguments.size()) {
				argument = arguments.get(i);
			}
			result.put(macro.parameterNames.get(i), argument);
		}
		return result;
	}

	/**
	 * Substitutes the arguments into the replacement list: stringified parameters become string literals, parameters
	 * next to <code>##</code> their argument, others their expanded argument; then the concatenations are done.
	 */
	private List<IToken> substitute(MacroDefinition macro, Map<String, List<IToken>> arguments,
			Set<String> disabledMacros, FilePreprocessorContext context, IncludedFilesContext includedFiles,
			PreprocessorUsageInformation usage) throws PreprocessorException {
		List<IToken> body = macro.replacementList;
		List<IToken> result = new ArrayList<>();
		for (int i = 0; i < body.size(); i++) {
			IToken token = body.get(i);
			String stringified = stringifiedParameter(body, i, arguments);
			if (stringified != null) {
				if (!MacroDefinition.isStringificationToken(token)) {
					i++;
				}
				List<IToken> argument = arguments.get(stringified);
				String literal = "\"" + TokenStreamTextUtils.concatTokenTexts(argument, " ").replace("\\", "\\\\")
						.replace("\"", "\\\"") + "\"";
				result.add(token.newToken(ETokenType.STRING_LITERAL, token.getOffset(), token.getLineNumber(), literal,
						token.getOriginId()));
			} else if (arguments.containsKey(token.getText())) {
				List<IToken> argument = arguments.get(token.getText());
				boolean nextToConcatenation = hasType(body, i - 1, ETokenType.CONCATENATION)
						|| hasType(body, i + 1, ETokenType.CONCATENATION);
				if (argument.isEmpty() && hasType(body, i - 1, ETokenType.CONCATENATION)
						&& hasType(body, i - 2, ETokenType.COMMA) && macro.hasVariadicParameter
						&& token.getText().equals(macro.parameterNames.get(macro.parameterNames.size() - 1))) {
					// GNU extension: ", ## __VA_ARGS__" drops the comma for empty variadic arguments
					result.subList(result.size() - 2, result.size()).clear();
				} else if (nextToConcatenation) {
					result.addAll(argument);
					if (argument.isEmpty()) {
						result.add(token.newToken(ETokenType.IDENTIFIER, token.getOffset(), token.getLineNumber(), "",
								token.getOriginId()));
					}
				} else {
					result.addAll(expandAll(argument, disabledMacros, context, includedFiles, usage));
				}
			} else {
				// a fresh token, so that painting it blue does not reach the other expansions of the macro
				result.add(token.newToken(token.getType(), token.getOffset(), token.getLineNumber(), token.getText(),
						token.getOriginId()));
			}
		}
		return concatenate(result);
	}

	/**
	 * Returns the name of the parameter that the token at the index stringifies (as <code>#x</code> or as
	 * <code>#</code> followed by <code>x</code>), or null.
	 */
	private static String stringifiedParameter(List<IToken> body, int index, Map<String, List<IToken>> arguments) {
		IToken token = body.get(index);
		if (MacroDefinition.isStringificationToken(token)) {
			String name = StringUtils.stripPrefix(token.getText(), "#").trim();
			if (arguments.containsKey(name)) {
				return name;
			}
		} else if ("#".equals(token.getText()) && index + 1 < body.size()
				&& arguments.containsKey(body.get(index + 1).getText())) {
			return body.get(index + 1).getText();
		}
		return null;
	}

	/**
	 * Joins the tokens around each <code>##</code> to one token, rescanned from their joined texts; after a comma the
	 * <code>##</code> is dropped.
	 */
	private static List<IToken> concatenate(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.CONCATENATION || result.isEmpty() || i + 1 >= tokens.size()) {
				result.add(token);
				continue;
			}
			IToken left = result.removeLast();
			if (left.getType() == ETokenType.COMMA) {
				// GNU extension: ", ## __VA_ARGS__" keeps the comma before non-empty variadic arguments
				result.add(left);
				continue;
			}
			String text = left.getText() + tokens.get(++i).getText();
			List<IToken> scanned = NewCPreprocessingUtils.scanMacroContent(text);
			ETokenType type = ETokenType.IDENTIFIER;
			if (scanned.size() == 1) {
				type = scanned.get(0).getType();
			}
			result.add(left.newToken(type, left.getOffset(), left.getLineNumber(), text, left.getOriginId()));
		}
		result.removeIf(token -> token.getText().isEmpty() || token.getType() == ETokenType.CONCATENATION);
		return result;
	}

	/** Expands all macro invocations in the tokens, except those of the disabled macros. */
	private List<IToken> expandAll(List<IToken> tokens, Set<String> disabledMacros, FilePreprocessorContext context,
			IncludedFilesContext includedFiles, PreprocessorUsageInformation usage) throws PreprocessorException {
		List<IToken> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			Optional<MacroDefinition> macro = Optional.empty();
			if (!bluePaintedTokens.contains(token)) {
				macro = context.findMacroDefinition(token, includedFiles);
			}
			if (macro.isPresent() && disabledMacros.contains(macro.get().macroName)) {
				bluePaintedTokens.add(token);
				macro = Optional.empty();
			}
			Expansion expansion = null;
			if (macro.isPresent()) {
				expansion = expand(tokens, i, macro.get(), disabledMacros, context, includedFiles, usage);
			}
			if (expansion == null) {
				result.add(token);
			} else {
				result.addAll(expansion.tokens);
				i = expansion.endIndex - 1;
			}
		}
		return result;
	}

	/** Returns whether the token at the index exists and has the type. */
	private static boolean hasType(List<IToken> tokens, int index, ETokenType type) {
		return index >= 0 && index < tokens.size() && tokens.get(index).getType() == type;
	}

	/**
	 * The tokens of an expansion and the index after the invocation.
	 *
	 * @param tokens
	 *            the expanded tokens
	 * @param endIndex
	 *            the index after the invocation
	 */
	private record Expansion(List<IToken> tokens, int endIndex) {
	}
}
