package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.FilePreprocessorContext;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.IncludedFilesContext;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorException;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.preprocessor.c.PreprocessorInternalToken.UseCase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Processor for macro invocations. */
public class MacroInvocationPreprocessor {

	/** Logs the macro expansion steps. */
	private final MacroExpansionStepsLogger expansionStepsLogger;

	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	public MacroInvocationPreprocessor(MacroExpansionStepsLogger expansionStepsLogger) {
		this.expansionStepsLogger = expansionStepsLogger;
	}

	/**
	 * Expand a macro invocation for the given macro. Returns null if the current
	 * macro invocation doesn't need to be expanded for some reason.
	 *
	 * @param tokenIndex   Index of the token that's expanded by preprocessing (i.e.
	 *                     the current macro has the {@code MacroDefinition} object
	 *                     that belongs to the identifier token at the given index).
	 * @param fileTokens   List of all tokens in the file (e.g. required to skip
	 *                     macro arguments for function macros). This is required
	 *                     since macros' expansions aren't called in order (i.e.
	 *                     when a function macro's expansion is called, it can't be
	 *                     sure that its argument tokens haven't been replaced by
	 *                     another preprocessor).
	 * @param currentMacro The {@code MacroDefinition} object belonging to the token
	 *                     at the given index.
	 * @param context      Contains e.g. how macros can be expanded.
	 * @return A {@code PreprocessorTokenReplacement} or null if preprocessing the
	 *         {@code currentMacro} isn't necessary.
	 */
	PreprocessorTokenReplacement expandTopLevelMacroInvocation(int tokenIndex, List<IToken> fileTokens,
			MacroDefinition currentMacro, FilePreprocessorContext context, IncludedFilesContext includedFiles)
			throws PreprocessorException {
		// When an argument list spans lines, the context line becomes that of the closing ')'. An
		// unmatched call leaves the line unchanged.
		List<IToken> macroCallTokens = determineMacroCallTokens(tokenIndex, fileTokens, currentMacro.isFunctionMacro,
				Collections.emptyList());
		if (!macroCallTokens.isEmpty()) {
			context.setLineNumber(CollectionUtils.getLast(macroCallTokens).getLineNumber());
		}
		// Each top-level invocation starts with no successors and a fresh disabling context, so
		// nothing stays disabled or painted from earlier invocations.
		return expandMacro(tokenIndex, fileTokens, Collections.emptyList(), currentMacro, context,
				new TokenDisablingContext(), includedFiles);
	}

	/**
	 * Expand the macro invocation for the given macro. Returns null if the current
	 * macro invocation doesn't need to be expanded for some reason.
	 *
	 * @param tokenIndex              Index of the token that's expanded by
	 *                                preprocessing (i.e. the current macro has the
	 *                                {@code MacroDefinition} object that belongs to
	 *                                the identifier token at the given index).
	 * @param tokens                  List of all tokens currently under
	 *                                preprocessing (e.g. required to skip macro
	 *                                arguments for function macros). This is
	 *                                required since macros' expansions aren't
	 *                                called in order (i.e. when a function macro's
	 *                                expansion is called, it can't be sure that
	 *                                its argument tokens haven't been replaced by
	 *                                another preprocessor).
	 * @param successorTokens         List of tokens that is follows after
	 *                                {@code tokens} within the file.
	 * @param currentMacro            The {@code MacroDefinition} object belonging
	 *                                to the token at the given index.
	 * @param context                 Contains e.g. how macros can be expanded.
	 * @param tokenDisablingContext   Contains currently expanding macros (to
	 *                                prevent recursive macro expansions) and
	 *                                already-expanded tokens to avoid duplicating
	 *                                macro expansions.
	 * @param includedFilesContext    Context of the included files.
	 * @return A {@code PreprocessorTokenReplacement} or null if preprocessing the
	 *         {@code currentMacro} isn't necessary.
	 */
	private PreprocessorTokenReplacement expandMacro(int tokenIndex, List<IToken> tokens, List<IToken> successorTokens,
			MacroDefinition currentMacro, FilePreprocessorContext context,
			TokenDisablingContext tokenDisablingContext, IncludedFilesContext includedFilesContext)
			throws PreprocessorException {
		// Precondition: the token at tokenIndex spells the macro's name.
		CCSMAssert.isTrue(currentMacro.macroName.equals(tokens.get(tokenIndex).getText()),
				() -> "macro name " + currentMacro.macroName + " must match current token " + tokens.get(tokenIndex).getText());

		List<IToken> macroCallTokens = determineMacroCallTokens(tokenIndex, tokens, currentMacro.isFunctionMacro, successorTokens);

		// A function macro without a following '(' yields only its name, so the identifier is left
		// as it is.
		if (currentMacro.isFunctionMacro && macroCallTokens.size() == 1) {
			// apparently we don't have a macro here
			return null;
		}

		int numUsedSuccessorTokens = 0;
		// When tokens continue after the invocation, those trailing tokens are put in front of
		// successorTokens. The rescan of the expansion can then take an argument list from them.
		// In this case no successor token is consumed.
		if (tokens.size() > tokenIndex + macroCallTokens.size()) {
			successorTokens = CPreprocessingUtils.concat(tokens.subList(tokenIndex + macroCallTokens.size(), tokens.size()), successorTokens);
		} else {
			// The invocation runs past the end of tokens into successorTokens, and this counts how
			// many successor tokens it used. Example: 3 tokens, macro name at index 2 and call
			// tokens "F ( x )" give 4 - (3 - 2) = 3.
			numUsedSuccessorTokens = macroCallTokens.size() - (tokens.size() - tokenIndex);
		}

		var preprocessorUsageInformation = new PreprocessorUsageInformation();

		preprocessorUsageInformation.addMacroContentDependencyOn(currentMacro);

		List<IToken> remainingSuccessorTokens = successorTokens.subList(numUsedSuccessorTokens,
				successorTokens.size());

		expansionStepsLogger.logStatusMessage(macroCallTokens, remainingSuccessorTokens, "[begin] macro invocation", tokenDisablingContext);

		expansionStepsLogger.logStatusMessage(Collections.emptyList(), () -> "Disabling Context: " + StringUtils.concat(
				tokenDisablingContext.expandingMacroNameStack, ", "), tokenDisablingContext);

		if (macroCallTokens.isEmpty()) {
			// Apparently we have a macro invocation here, but were unable to parse the argument list (mismatched parentheses)
			return null;
		}
		expansionStepsLogger.logStatusMessage("macro definition", currentMacro::toString);

		// Raw arguments feed stringification, ## operands and stringified __VA_OPT__. Expanded
		// arguments feed all other substitutions.
		PairList<String, List<IToken>> arguments = extractArgumentsFromCall(currentMacro, macroCallTokens);
		PairList<String, List<IToken>> expandedArguments = expandArguments(currentMacro, context, tokenDisablingContext,
				includedFilesContext, preprocessorUsageInformation, arguments);

		// This is a copy, because the following steps edit the list in place and must not change
		// the definition.
		List<IToken> macroExpansion = new ArrayList<>(currentMacro.replacementList);

		// Step #1:
		// After substituting arguments into the macro definition, the preprocessor performs the
		// “#” and “##” preprocessing operators (if any appear) and then expands any macros in
		// the resulting text (except for the macro currently being expanded). Then the replacement
		// list (with substituted arguments) replaces the macro invocation.

		// Perform the stringification operator in place to ensure we use the raw argument tokens.
		// We can't do this within the replacing, since we also have to care for variadic parameters (__VA_ARGS__).
		resolveVaOptInPlace(macroExpansion, arguments, expandedArguments, currentMacro);
		// Runs after __VA_OPT__ handling, which stringifies #__VA_OPT__ itself.
		stringifyParametersInPlace(macroExpansion, arguments);

		expansionStepsLogger.logStatusMessage(macroExpansion, "1. after stringification and __VA_OPT__",
				tokenDisablingContext);

		// Step #2:

		macroExpansion = replaceParameterNamesWithArguments(macroExpansion, arguments, expandedArguments, currentMacro);

		expansionStepsLogger.logStatusMessage(macroExpansion, "2. after parameter insertion", tokenDisablingContext);

		// Step #3:

		// As preparation for the successive macro expansions within the tokens of
		// macroExpansion, we finally replace all concatenations with their resulting
		// text. Success is not guaranteed, since macros may behave differently
		// depending on their expansion context.

		concatenateTokensInPlace(macroExpansion);

		// Placeholders for empty arguments are only needed as ## operands, so they are dropped
		// after concatenation.
		macroExpansion.removeIf(MacroInvocationPreprocessor::isEmptyMacroArgumentToken);

		expansionStepsLogger.logStatusMessage(macroExpansion, "3. after concatenation", tokenDisablingContext);

		// Special macros like __LINE__ and __FILE__ need to be expanded before performing any recursive
		// calls to resolve other macros within the remaining tokens
		macroExpansion = evaluateSpecialMacros(macroExpansion, expandedArguments, currentMacro, context);

		// Step #4:

		tokenDisablingContext.pushDisabledMacroName(currentMacro.macroName);

		// The name was pushed just before the rescan, so the macro's own name inside its expansion
		// is not expanded again.
		Pair<List<IToken>, Integer> rescanResult = expandMacrosInTokenList(macroExpansion, remainingSuccessorTokens,
				context, tokenDisablingContext, preprocessorUsageInformation, includedFilesContext);

		// The pop is guarded because computeReplacementForCurrentToken may clear the whole stack
		// during the rescan. An unguarded pop on an empty ArrayDeque would throw
		// NoSuchElementException.
		if (currentMacro.macroName.equals(tokenDisablingContext.expandingMacroNameStack.peek())) {
			tokenDisablingContext.popDisabledMacroName();
		}

		// Blocker tokens only keep index arithmetic right during the rescan and are not part of
		// the result.
		rescanResult.getFirst().removeIf(MacroInvocationPreprocessor::isBlockerToken);

		expansionStepsLogger.logStatusMessage(rescanResult.getFirst(), "4. after rescan ", tokenDisablingContext);

		// The replaced range runs from the macro name over the call and over any tokens the rescan
		// took from what follows. The end index can therefore lie beyond tokens.size(), and
		// callers read that excess as consumed successor tokens.
		return new PreprocessorMacroExpansionTokenReplacement(rescanResult.getFirst(),
				tokenIndex, tokenIndex + macroCallTokens.size() + rescanResult.getSecond(),
				preprocessorUsageInformation, currentMacro.macroDeclarationLocation);
	}

	private static List<IToken> evaluateSpecialMacros(List<IToken> macroExpansion,
			PairList<String, List<IToken>> expandedArguments, MacroDefinition currentMacro, FilePreprocessorContext context) {
		if (NonStandardSemanticsMacroInvocationProcessor.isNonStandardSemanticsMacro(currentMacro, context)) {
			return NonStandardSemanticsMacroInvocationProcessor.evaluateNonStandardSemanticsMacro(macroExpansion,
					expandedArguments, currentMacro, context);
		}
		return macroExpansion;
	}

	private PairList<String, List<IToken>> expandArguments(MacroDefinition currentMacro,
			FilePreprocessorContext context, TokenDisablingContext tokenDisablingContext,
			IncludedFilesContext includedFilesContext, PreprocessorUsageInformation preprocessorUsageInformation,
			PairList<String, List<IToken>> originalArguments) throws PreprocessorException {
		// before we insert arguments into the macro replacement, we need to fully
		// expand them

		PairList<String, List<IToken>> expandedParameterValues = new PairList<>(originalArguments.size());

		// Arguments are expanded before the current macro is pushed, so its own name inside an
		// argument can still expand.
		for (String parameter : currentMacro.getParametersThatRequireExpansion()) {
			List<IToken> parameterValue = originalArguments.getSecond(originalArguments.indexOfFirst(parameter).get());
			expansionStepsLogger.incrementNestingDepth();
			// No successor tokens are passed. A function macro name at the end of an argument
			// therefore cannot take its argument list from outside the argument.
			List<IToken> expandedParameter = expandMacrosInTokenList(parameterValue, Collections.emptyList(),
					context, tokenDisablingContext, preprocessorUsageInformation, includedFilesContext).getFirst();

			// Remove tokens only used for expanding, since they aren't part of the source code
			expandedParameter.removeIf(MacroInvocationPreprocessor::isBlockerToken);

			expandedParameterValues.add(parameter, expandedParameter);
			expansionStepsLogger.decrementNestingDepth();
		}

		return expandedParameterValues;
	}

	/**
	 * Resolve all macros within the macro expansion until no further expansions
	 * result in other macros.
	 *
	 * @param tokens                       List of tokens of the macro's expansion.
	 *                                     These don't correspond to the file's
	 *                                     source tokens in any kind, since they
	 *                                     resulted in merging preprocessing macro
	 *                                     arguments into the macro's replacement.
	 * @param successorTokens              List of tokens that is follows after
	 *                                     {@code tokens} within the file.
	 * @param context                      Contains e.g. how macros can be expanded.
	 * @param tokenDisablingContext        Contains currently expanding macros (to
	 *                                     prevent recursive macro expansions) and
	 *                                     already-expanded tokens to avoid
	 *                                     duplicating macro expansions.
	 * @param preprocessorUsageInformation Contains locations inside the token
	 *                                     stream which depend on preprocessor
	 *                                     configuration; added to when expanding
	 *                                     macros to capture which macro may have an
	 *                                     effect on this.
	 * @param includedFilesContext         Context of the included files.
	 */
	public Pair<List<IToken>, Integer> expandMacrosInTokenList(List<IToken> tokens, List<IToken> successorTokens,
			FilePreprocessorContext context, TokenDisablingContext tokenDisablingContext,
			PreprocessorUsageInformation preprocessorUsageInformation, IncludedFilesContext includedFilesContext)
			throws PreprocessorException {

		// We can stop recursive macro replacement on empty input lists
		if (tokens.isEmpty()) {
			return Pair.createPair(Collections.emptyList(), 0);
		}

		List<IToken> result = new ArrayList<>();
		int numUsedSuccessorTokens = 0;

		for (int i = 0; i < tokens.size(); i++) {
			IToken currentToken = tokens.get(i);

			if (CPreprocessor.isPragmaDirectiveToken(currentToken)) {
				// Pragma directive tokens are kept as is
				result.add(currentToken);
				continue;
			}

			if (!MacroDefinition.textCouldBeMacroName(currentToken.getText())) {
				result.add(currentToken);
				continue;
			}

			// Step #4:

			PreprocessorTokenReplacement replacement = computeReplacementForCurrentToken(tokens, i,
					successorTokens, context, tokenDisablingContext, includedFilesContext);

			// A null replacement, or one covering no tokens, keeps the token as it is.
			if (replacement != null && replacement.countReplacedTokens() != 0) {
				if (replacement.getReplacementTokens().isEmpty()) {
					// Doing calculations with non-existing-but-expected replacement tokens can lead to index miscalculations, so make those empty calculations result in one/zero expanded tokens
					result.add(generateBlockerToken(tokens.get(0)));
				}

				preprocessorUsageInformation.addFrom(replacement.preprocessorUsageInformation);

				// Counts how many tokens of the replacement lie past the end of tokens, never
				// negative. Example: with 5 tokens, a replacement at i = 4 covering 3 tokens gives
				// 3 - 1 = 2. Such a replacement also ends the loop, so its value is the one
				// returned.
				numUsedSuccessorTokens = Math.max(replacement.countReplacedTokens() - (tokens.size() - i), 0);

				result.addAll(replacement.replacementTokens);
				// Skips the replaced tokens, minus one because the loop also increments i.
				i += replacement.countReplacedTokens() - 1;
			} else {
				result.add(tokens.get(i));
			}
		}

		return Pair.createPair(result, numUsedSuccessorTokens);
	}

	/**
	 * Returns a token of the 'empty argument' use case.
	 *
	 * @param inputToken A token the generated token should use as a reference for
	 *                   it's position, etc.
	 */
	private static IToken generateEmptyMacroArgumentToken(IToken inputToken) {
		return PreprocessorInternalToken.createFromToken(inputToken,
				UseCase.EMPTY_MACRO_ARGUMENT_TOKEN);
	}

	private static boolean isEmptyMacroArgumentToken(IToken token) {
		return (token instanceof PreprocessorInternalToken internalToken)
				&& (internalToken.useCase == UseCase.EMPTY_MACRO_ARGUMENT_TOKEN);
	}

	/**
	 * Returns a token of the 'expansion fix' use case.
	 *
	 * @param inputToken A token the generated token should use as a reference for
	 *                   it's position, etc.
	 */
	private static IToken generateBlockerToken(IToken inputToken) {
		return PreprocessorInternalToken.createFromToken(inputToken,
				UseCase.EXPANSION_BLOCKER_TOKEN);
	}

	/**
	 * Returns true if the token is a preprocessor internal token and was generated
	 * for the 'expansion fix' use case.
	 */
	static boolean isBlockerToken(IToken token) {
		return (token instanceof PreprocessorInternalToken internalToken)
				&& (internalToken.useCase == UseCase.EXPANSION_BLOCKER_TOKEN);
	}

	/**
	 * Tries to replace the token at the given index with the expansion of its
	 * matching {@code MacroDefinition}.
	 * <p>
	 * If there is a matching macro, a macro expansion is attempted.
	 *
	 * @param tokens                Whole list of file tokens.
	 * @param index                 Index of the token to replace.
	 * @param successorTokens       List of tokens that follow after {@code tokens}
	 *                              within the file.
	 * @param context               Given context to retrieve macros that may be
	 *                              expanded.
	 * @param tokenDisablingContext Contains currently expanding macros (to prevent
	 *                              recursive macro expansions) and already-expanded
	 *                              tokens to avoid duplicating macro expansions.
	 * @param includedFilesContext  Context of the included files.
	 *
	 * @return returns a {@code PreprocessorTokenReplacement} when the expansion has
	 *         been performed, otherwise null.
	 */
	private PreprocessorTokenReplacement computeReplacementForCurrentToken(List<IToken> tokens, int index,
			List<IToken> successorTokens,
			FilePreprocessorContext context, TokenDisablingContext tokenDisablingContext, IncludedFilesContext includedFilesContext) throws PreprocessorException {

		IToken currentToken = tokens.get(index);
		Optional<MacroDefinition> currentMacro = context.findMacroDefinition(currentToken, includedFilesContext);

		if (currentMacro.isEmpty()) {
			// we have a token, but the context doesn't know a matching macro
			return null;
		}

		// This runs before the stack check, so a token painted earlier is never copied and painted
		// again.
		if (tokenDisablingContext.isPaintedBlue(currentToken)) {
			// this token has already been expanded previously and remains 'painted blue'
			return null;
		}

		// The name of a macro still being expanded is replaced by a fresh copy that is painted
		// blue. That token object then stays unexpanded even after the macro leaves the stack.
		// Painting is by identity, so the original token is not marked.
		if (tokenDisablingContext.isInCurrentStack(currentToken)) {
			// we just expanded this macro previously, in recursively created tokens

			IToken newToken = currentToken.newToken(currentToken.getType(), currentToken.getOffset(),
					currentToken.getLineNumber(), currentToken.getText(), currentToken.getOriginId());
			expansionStepsLogger.logStatusMessage(tokens, "Painting blue: " + newToken.getText(), tokenDisablingContext);
			tokenDisablingContext.paintBlue(newToken);

			return new PreprocessorTokenReplacement(Collections.singletonList(newToken), index, index + 1,
					new PreprocessorUsageInformation());
		}

		// A function macro name that is the last token can only be invoked if successorTokens
		// start with '('. Otherwise it stays unexpanded.
		if (currentMacro.get().isFunctionMacro && index == tokens.size() - 1) {
			// The argument list of a function macro at the end must follow in the successor tokens
			if (TokenStreamUtils.startsWith(successorTokens, ETokenType.LPAREN)) {
				// This re-enables every macro on the stack, not only the innermost one, when the
				// argument list of a trailing function macro comes from the following tokens. The
				// guarded pop in expandMacro depends on this.
				tokenDisablingContext.expandingMacroNameStack.clear();
			} else {
				return null;
			}
		}

		// everything alright, we have a new macro
		expansionStepsLogger.incrementNestingDepth();
		PreprocessorTokenReplacement preprocessorTokenReplacement = expandMacro(index, tokens,
				successorTokens, currentMacro.get(), context, tokenDisablingContext, includedFilesContext);
		expansionStepsLogger.decrementNestingDepth();
		return preprocessorTokenReplacement;
	}

	/**
	 * Concatenate token concatenations in place in a given list of macro content
	 * tokens.
	 */
	private static void concatenateTokensInPlace(List<IToken> macroContent) {
		// Joins each token that is followed by ## with the token after it, and repeats on the
		// result, so a ## b ## c becomes one token. If the left operand is neither an identifier
		// nor an integer literal, or the ## is last, only the ## is dropped.
		for (int i = 0; i < macroContent.size(); i++) {
			if ((i + 1 < macroContent.size()) && (macroContent.get(i + 1).getType() == ETokenType.CONCATENATION)) {
				IToken current = macroContent.get(i);

				// '#' '##' '#' results in a single '##' identifier token
				if (hasTypeAndText(macroContent.get(i), ETokenType.ILLEGAL_CHARACTER, "#")
						&& (i + 2 < macroContent.size())
						&& hasTypeAndText(macroContent.get(i + 2), ETokenType.ILLEGAL_CHARACTER, "#")) {
					macroContent.remove(i + 2);
					macroContent.remove(i + 1);
					// The result is an identifier, not a CONCATENATION token. It therefore
					// survives the final removal of ## tokens and is not joined again.
					macroContent.set(i, current.newToken(ETokenType.IDENTIFIER, current.getOffset(), current.getLineNumber(), "##", current.getOriginId()));
				} else if (!canConcatenateToken(macroContent.get(i)) || !(i + 2 < macroContent.size())) {
					macroContent.remove(i + 1);
				} else {
					if (macroContent.get(i + 2).getType() == ETokenType.CONCATENATION) {
						// Two consecutive concatenations: drop the first one and
						// handle the current token again
						macroContent.remove(i + 1);
						// Together with the loop increment, this keeps i unchanged, so the current
						// token is checked against the next ## again.
						i--;
					} else {
						String textToAppend = macroContent.get(i + 2).getText();
						String concatenatedTokenText = macroContent.get(i).getText() + textToAppend;

						// Removing i + 2 before i + 1 keeps both indices valid.
						macroContent.remove(i + 2);
						macroContent.remove(i + 1);

						// Rescanning decides the type of the joined text. Example: identifier x
						// and integer 1 give the identifier x1, and integers 1 and 2 give the
						// integer literal 12.
						List<IToken> scannedTokens = CPreprocessingUtils.scanMacroContent(concatenatedTokenText,
								macroContent.get(i).getLanguage());

						if (scannedTokens.size() > 1 || scannedTokens.get(0).getType() == ETokenType.CONCATENATION) {
							// We currently don't support any concatenation that results in more than one token, like '+' + '='
							// Also, we can not put '##' into the replacement list, since the next iteration of this loop
							// checks whether the token at i + 1 should be removed too, even though there is no associated
							// token anymore.
							macroContent.set(i, current.newToken(ETokenType.IDENTIFIER, current.getOffset(),
									current.getLineNumber(), concatenatedTokenText, current.getOriginId()));
						} else {
							macroContent.set(i, scannedTokens.get(0));
						}
						i--; // Ensure that the newly inserted token gets concatenated
					}
				}
			}
		}

		// Remove all remaining '##' preprocessor tokens after iterating through each token
		macroContent.removeIf(token -> token.getType() == ETokenType.CONCATENATION);
	}

	/** Check whether a token can be concatenated with the following token */
	private static boolean canConcatenateToken(IToken concatenationStartToken) {
		// Only identifier and integer literals can be concatenated
		return (concatenationStartToken.getType() == ETokenType.IDENTIFIER
				|| concatenationStartToken.getType() == ETokenType.INTEGER_LITERAL);
	}

	private static boolean hasTypeAndText(List<IToken> macroContent, int index, ETokenType type, String text) {
		if (index < macroContent.size()) {
			IToken token = macroContent.get(index);
			return (token.getType() == type) && token.getText().equals(text);
		}
		return false;
	}

	private static boolean hasTypeAndText(IToken token, ETokenType type, String text) {
		return (token.getType() == type) && token.getText().equals(text);
	}

	/**
	 * In place resolution of <code>__VA_OPT__(content)</code> in macro variadic
	 * macro bodies. The entire <code>__VA_OPT__</code> construct will be replaced
	 * within <code>macroContent</code> in place.
	 *
	 * @param macroContent        The macro content that is being expanded and for
	 *                            which <code>__VA_OPT__</code> invocations need to
	 *                            be replaced.
	 * @param arguments           The arguments with which the
	 *                            <code>__VA_OPT__</code> macros are replaced.
	 * @param expandedArguments   The expanded versions of <code>arguments</code>.
	 * @param currentMacro        The current macro being expanded.
	 */
	private static void resolveVaOptInPlace(List<IToken> macroContent, PairList<String, List<IToken>> arguments,
			PairList<String, List<IToken>> expandedArguments, MacroDefinition currentMacro) {

		Optional<String> variadicParameterName = currentMacro.getVariadicParameterName();
		if (variadicParameterName.isEmpty()) {
			return;
		}

		if (macroContent.stream().noneMatch(MacroInvocationPreprocessor::isVaOptToken)) {
			return;
		}

		Map<String, List<IToken>> unexpandedArgumentMap = arguments.toMap();
		// The variadic argument counts as present only if its expanded form holds a non-comment
		// token. An argument that expands to nothing, or has no entry, counts as empty.
		boolean variadicParameterHasTokens = expandedArguments.toMap()
				.getOrDefault(variadicParameterName.get(), Collections.emptyList()).stream()
				.anyMatch(token -> !CPreprocessingUtils.isCommentToken(token));

		// we walk backward to avoid errors resulting from replacing before the current token
		for (int i = macroContent.size() - 1; i >= 0; i--) {
			IToken currentToken = macroContent.get(i);
			if (isVaOptToken(currentToken)) {
				replaceVaOptConstruct(macroContent, i, variadicParameterHasTokens, unexpandedArgumentMap);
			}
		}
	}

	private static void replaceVaOptConstruct(List<IToken> macroContent, int vaOptTokenIndex,
			boolean variadicParameterHasTokens, Map<String, List<IToken>> unexpandedArgumentMap) {
		int openingParenIndex = TokenStreamUtils.skipTo(macroContent, vaOptTokenIndex + 1,
				CPreprocessingUtils::isCommentToken, Collections.singletonList(ETokenType.LPAREN));

		if (openingParenIndex < 0) {
			return;
		}

		int closingParenIndex = TokenStreamUtils.findMatchingClosingToken(macroContent,
				openingParenIndex + 1, ETokenType.LPAREN, ETokenType.RPAREN);

		if (closingParenIndex == -1) {
			return;
		}

		// This is a view of macroContent. Both branches build a new list from it before the
		// construct is cleared below, because the view becomes unusable after that structural
		// change.
		List<IToken> vaOptReplacementContent = macroContent.subList(openingParenIndex + 1, closingParenIndex);

		List<IToken> replacementContent;
		IToken referenceToken = macroContent.get(vaOptTokenIndex);

		// A stringified construct arrives as one token whose text starts with '#', and the whole
		// construct becomes a single string literal.
		if (referenceToken.getText().startsWith("#")) {
			replacementContent = Collections
					.singletonList(
							stringifyVaOptContent(vaOptReplacementContent, variadicParameterHasTokens,
									unexpandedArgumentMap, referenceToken));
		} else {
			replacementContent = computeVaOptReplacement(vaOptReplacementContent, variadicParameterHasTokens,
					referenceToken);
		}

		// Remove the whole construct and insert the replacement in its place
		macroContent.subList(vaOptTokenIndex, closingParenIndex + 1).clear();
		macroContent.addAll(vaOptTokenIndex, replacementContent);
	}

	private static IToken stringifyVaOptContent(List<IToken> vaOptReplacementContent,
			boolean variadicParameterHasTokens, Map<String, List<IToken>> unexpandedArgumentMap,
			IToken referenceToken) {

		List<IToken> unexpandedInputTokens = Collections.emptyList();
		// An empty variadic argument yields the empty literal "".
		if (variadicParameterHasTokens) {
			unexpandedInputTokens = insertUnexpandedArguments(vaOptReplacementContent, unexpandedArgumentMap);
		}

		String stringLiteralContent = "\"" + stringifyArgumentTokens(unexpandedInputTokens) + "\"";
		return CPreprocessingUtils.scanMacroContent(stringLiteralContent, referenceToken.getLanguage()).get(0);
	}

	private static boolean isVaOptToken(IToken token) {
		return "__VA_OPT__".equals(StringUtils.stripPrefix(token.getText(), "#").trim());
	}

	private static List<IToken> computeVaOptReplacement(List<IToken> vaOptReplacementContent,
			boolean variadicParameterHasTokens,
			IToken referenceToken) {

		if (variadicParameterHasTokens) {
			return new ArrayList<>(vaOptReplacementContent);
		}
		// An empty construct leaves a placeholder token, which expandMacro removes only after
		// concatenation.
		return Collections.singletonList(generateEmptyMacroArgumentToken(referenceToken));
	}

	private static List<IToken> insertUnexpandedArguments(List<IToken> vaOptContent,
			Map<String, List<IToken>> unexpandedArgumentMap) {

		List<IToken> unexpandedInputTokens = new ArrayList<>();
		for (IToken inputToken : vaOptContent) {
			List<IToken> unexpandedArgument = unexpandedArgumentMap.get(inputToken.getText());
			if (unexpandedArgument == null) {
				unexpandedInputTokens.add(inputToken);
			} else {
				unexpandedInputTokens.addAll(unexpandedArgument);
			}
		}

		return unexpandedInputTokens;
	}

	/**
	 * Replace all parameter names within the macro content with their corresponding
	 * macro argument, handling concatenation and empty arguments. Returns a copy of
	 * {@code macroContent}.
	 */
	private static List<IToken> replaceParameterNamesWithArguments(List<IToken> macroContent,
			PairList<String, List<IToken>> arguments, PairList<String, List<IToken>> expandedArguments,
			MacroDefinition currentMacro) {
		Map<String, List<IToken>> unexpandedArgumentMap = arguments.toMap();
		Map<String, List<IToken>> expandedArgumentsMap = expandedArguments.toMap();

		List<IToken> result = new ArrayList<>();
		for (int i = 0; i < macroContent.size(); i++) {
			IToken currentToken = macroContent.get(i);

			if (!expandedArgumentsMap.containsKey(currentToken.getText())) {
				// A non-parameter macroContent should be kept as is
				result.add(currentToken);
				continue;
			}

			// The comma and the ## are the last two entries of result here, since neither is a
			// parameter name and both were copied unchanged.
			if (previousTokenIs(i, macroContent, ETokenType.CONCATENATION)
					&& (previousTokenIs(i - 1, macroContent, ETokenType.COMMA))
					&& (currentMacro.isVariadicParameterName(currentToken.getText()))
					&& (expandedArgumentsMap.get(currentToken.getText()).isEmpty())) {
				// If the variadic argument has no tokens and is preceded by ', ##',
				// the comma and the concatenation are removed.
				result = result.subList(0, result.size() - 2);
				continue;
			}

			// An empty raw argument next to ## leaves a placeholder rather than nothing.
			// Placeholders are removed after concatenation.
			if (nextTokenTypeIsConcatenation(i, macroContent) || previousTokenIs(i, macroContent, ETokenType.CONCATENATION)) {
				// From the C standard:
				// If the ID in the replacement list is adjacent to a ## token, the ID shall be
				// replaced by the corresponding argument's preprocessing token sequence (instead
				// of fully macro-expanded).
				List<IToken> inputTokens = unexpandedArgumentMap.get(currentToken.getText());
				if (inputTokens.isEmpty()) {
					result.add(generateEmptyMacroArgumentToken(currentToken));
				} else {
					result.addAll(inputTokens);
				}
			} else {
				// Arguments not adjacent to ## are inserted in their fully expanded form.
				result.addAll(expandedArgumentsMap.get(currentToken.getText()));
			}
		}

		return result;
	}

	/** Returns whether the token before the given index has the given type. */
	private static boolean previousTokenIs(int lastIndex, List<IToken> tokens, ETokenType type) {
		return lastIndex > 0
				&& tokens.get(lastIndex - 1).getType() == type;
	}

	private static boolean nextTokenTypeIsConcatenation(int index, List<IToken> originalTokens) {
		return index + 1 < originalTokens.size() &&
				originalTokens.get(index + 1).getType() == ETokenType.CONCATENATION;
	}

	/**
	 * Replace all parameter names within {@code macroContent} that are preceded
	 * by a stringification sign with their corresponding macro argument.
	 *
	 * @param macroContent           The macro content that is being expanded and
	 *                               for which stringification invocations need to
	 *                               be replaced.
	 * @param arguments              The arguments with which the stringified tokens
	 *                               are replaced.
	 */
	private static void stringifyParametersInPlace(List<IToken> macroContent,
			PairList<String, List<IToken>> arguments) {
		List<String> parameterNames = arguments.getFirstList();

		for (int i = 0; i < macroContent.size(); i++) {
			IToken currentToken = macroContent.get(i);
			if (MacroDefinition.isStringificationToken(currentToken, parameterNames)) {
				// The operator arrives as one token such as "#x" or "# x". Stripping '#' and
				// trimming leaves the parameter name.
				String parameterName = StringUtils.stripPrefix(currentToken.getText(), "#").trim();
				Optional<Integer> argumentIndex = arguments.indexOfFirst(parameterName);
				if (argumentIndex.isPresent()) {
					List<IToken> unexpandedArgumentTokens = arguments.getSecond(argumentIndex.get());

					// The raw argument is used, not the expanded one.
					String stringLiteralContent = "\"" + stringifyArgumentTokens(unexpandedArgumentTokens) + "\"";

					macroContent.set(i, CPreprocessingUtils.scanMacroContent(stringLiteralContent, currentToken.getLanguage()).get(0));
				}
			}
		}
	}

	private static String stringifyArgumentTokens(List<IToken> unexpandedArgumentTokens) {
		var parts = new ArrayList<String>();
		for (int i = 0; i < unexpandedArgumentTokens.size(); i++) {
			IToken token = unexpandedArgumentTokens.get(i);
			if (CPreprocessor.isPragmaDirectiveToken(token)) {
				continue;
			}

			if (hasTypeAndText(token, ETokenType.ILLEGAL_CHARACTER, "\\")) {
				// Escaped backslashes and newlines arrive as separate illegal character tokens
				int nextIndex = i + 1;
				// Two backslashes become an escaped backslash, and a backslash followed by n
				// becomes \n. A lone backslash followed by anything else is dropped.
				if (hasTypeAndText(unexpandedArgumentTokens, nextIndex, ETokenType.ILLEGAL_CHARACTER, "\\")) {
					parts.add("\\\\");
					i++;
				} else if (hasTypeAndText(unexpandedArgumentTokens, nextIndex, ETokenType.IDENTIFIER, "n")) {
					parts.add("\\n");
					i++;
				}
			} else if (token.getType().isLiteral()) {
				// Literals keep their text with backslashes and double quotes escaped, so "hi"
				// becomes \"hi\" inside the new literal.
				parts.add(StringUtils.escapeChars(token.getText(), CollectionUtils
						.asMap(Pair.createPair("\\", "\\\\"), Pair.createPair("\"", "\\\""))));
			} else {
				parts.add(token.getText());
			}
		}
		return StringUtils.concat(parts, " ");
	}

	/**
	 * Extracts a map from macro parameter names to their unexpanded arguments.
	 *
	 * @param currentMacro   The macro currently being expanded.
	 * @param macroCallToken The tokens of the macro invocation (from macro name to
	 *                       last matching closing parenthesis).
	 * @return PairList of parameter names and the corresponding argument token
	 *         lists.
	 */
	private static PairList<String, List<IToken>> extractArgumentsFromCall(MacroDefinition currentMacro,
			List<IToken> macroCallToken) throws PreprocessorException {
		List<IToken> argumentsToken = TokenStreamUtils.tokensBetweenWithNesting(macroCallToken, ETokenType.LPAREN,
				ETokenType.RPAREN);

		List<List<IToken>> arguments = splitArgumentList(argumentsToken, currentMacro);
		PairList<String, List<IToken>> mappedArguments = new PairList<>();

		// Only non-variadic macros reject extra arguments. For variadic ones the split already
		// caps the count.
		if (!currentMacro.hasVariadicParameter && arguments.size() > currentMacro.parameterNames.size()) {
			throw new PreprocessorException("macro \"" + currentMacro.macroName + "\" passed " + arguments.size()
					+ " arguments, but takes just " + currentMacro.parameterNames.size());
		}

		// Within the following loop, it's OK to add an 'empty' argument into the
		// 'mappedArguments' map, since invalid invocation like "A(,)" result in two
		// arguments to 'A'.
		for (int i = 0; i < currentMacro.parameterNames.size(); i++) {
			String parameterName = currentMacro.parameterNames.get(i);

			// The last parameter of a variadic macro takes the rest of the arguments, commas
			// included, or an empty list when none is left.
			if (currentMacro.hasVariadicParameter && i == currentMacro.parameterNames.size() - 1) {
				if (i < arguments.size()) {
					List<IToken> argument = arguments.get(i);
					mappedArguments.add(parameterName, argument);
				} else {
					mappedArguments.add(parameterName, Collections.emptyList());
				}
			} else {
				// Example: M(a) for a macro with parameters x and y gives one argument and fails
				// here.
				if (i >= arguments.size()) {
					throw new PreprocessorException("macro \"" + currentMacro.macroName + "\" requires "
							+ currentMacro.parameterNames.size() + " arguments, but only " + arguments.size()
							+ " given");
				}

				List<IToken> argument = arguments.get(i);
				mappedArguments.add(parameterName, argument);
			}
		}

		return mappedArguments;
	}

	/**
	 * Parses the list of arguments. Returns the list of arguments as token lists.
	 *
	 * @param argumentList All tokens in between the matching parentheses in a macro
	 *                     call.
	 */
	private static List<List<IToken>> splitArgumentList(List<IToken> argumentList, MacroDefinition currentMacro) {
		List<List<IToken>> arguments = Collections.emptyList();
		if (!currentMacro.parameterNames.isEmpty()) {
			if (currentMacro.hasVariadicParameter) {
				// Splitting stops after parameterNames.size() pieces, so commas in the variadic
				// part stay inside the last piece.
				arguments = TokenStreamUtils.splitWithNesting(argumentList, EnumSet.of(ETokenType.COMMA),
						Collections.singletonList(ETokenType.LPAREN), Collections.singletonList(ETokenType.RPAREN),
						currentMacro.parameterNames.size());
			} else {
				arguments = TokenStreamUtils.splitWithNesting(argumentList, ETokenType.COMMA, ETokenType.LPAREN,
						ETokenType.RPAREN);
			}
		}

		// A call like F() to a macro with parameters yields one empty argument instead of none, so
		// a one-parameter macro may be called without tokens.
		if (arguments.isEmpty() && !currentMacro.parameterNames.isEmpty()) {
			arguments = Collections.singletonList(Collections.emptyList());
		}
		return arguments;
	}

	/**
	 * Depending on whether the macro invocations belonging to {@code tokens} at
	 * {@code tokenIndex} refers to a function macro, method identifies all tokens
	 * belonging to the function's matching parentheses.
	 * <p>
	 * In any other case, an array with the single token at {@code tokenIndex} is
	 * returned.
	 *
	 * @param fileTokens all tokens in current file
	 */
	private static ArrayList<IToken> determineMacroCallTokens(int tokenIndex, List<IToken> fileTokens,
			boolean isFunctionMacro, List<IToken> successorTokens) {
		if (!isFunctionMacro) {
			return new ArrayList<>(Collections.singletonList(fileTokens.get(tokenIndex)));
		}

		ArrayList<IToken> functionCallTokens = determineFunctionMacroCallTokens(tokenIndex, fileTokens);
		// A single token means no '(' follows, and an empty list means no matching ')'. In both
		// cases the search is repeated with successorTokens appended, since the argument list may
		// continue there.
		if ((functionCallTokens.isEmpty() || functionCallTokens.size() == 1)
				&& !successorTokens.isEmpty()) {
			List<IToken> tokensWithSuccessors = new ArrayList<>();
			tokensWithSuccessors.addAll(fileTokens);
			tokensWithSuccessors.addAll(successorTokens);
			functionCallTokens = determineFunctionMacroCallTokens(tokenIndex, tokensWithSuccessors);
			// If there is still no matching ')', only the name is returned, which expandMacro
			// treats as no invocation. An empty result reaches the caller only when there are no
			// successors.
			if (functionCallTokens.isEmpty()) {
				return new ArrayList<>(Collections.singletonList(fileTokens.get(tokenIndex)));
			}
		}

		// A call whose arguments contain an #if directive is returned as the name alone, so it is
		// not expanded.
		if (functionCallTokens.stream().anyMatch(IfDirectivePreprocessor::isIfDirective)) {
			LOGGER.warn("Found #if directive in macro arguments. We don't implement this GCC extension.");
			return new ArrayList<>(Collections.singletonList(fileTokens.get(tokenIndex)));
		}

		return functionCallTokens;
	}

	/**
	 * Determines all tokens belonging to the function macro's invocation. Returns
	 * an empty array if no matching ')' has been found.
	 *
	 * @param tokenIndex index of the macro's name within the token list.
	 * @param fileTokens all tokens in current file
	 */
	private static ArrayList<IToken> determineFunctionMacroCallTokens(int tokenIndex, List<IToken> fileTokens) {
		if (fileTokens.size() < (tokenIndex + 1) ||
				!TokenStreamUtils.hasTokenTypeSequence(fileTokens, tokenIndex + 1, ETokenType.LPAREN)) {
			// The '(' has to follow the name directly; otherwise only the name is returned.
			return new ArrayList<>(Collections.singletonList(fileTokens.get(tokenIndex)));
		}

		int endIndex = TokenStreamUtils.findMatchingClosingToken(fileTokens, tokenIndex + 2, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (endIndex == -1) {
			return new ArrayList<>();
		}
		// Spans from the name to the matching ')' inclusive, as a new list.
		return new ArrayList<>(fileTokens.subList(tokenIndex, endIndex + 1));
	}

	/**
	 * Helper class to store the disabling context for preventing recursive macro
	 * expansion.
	 *
	 * @see C standard, 6.10.3.4, also called ‘blue paint’
	 */
	static class TokenDisablingContext {

		/**
		 * Contains the names of the currently expanded macros.
		 */
		private final ArrayDeque<String> expandingMacroNameStack = new ArrayDeque<>();

		/**
		 * Contains all previously "blue-painted" tokens of this expansion.
		 */
		private final IdentityHashSet<IToken> bluePaintedTokens = new IdentityHashSet<>();

		/**
		 * Adds the given macro name to the stack of currently disabled macros.
		 */
		private void pushDisabledMacroName(String currentMacroName) {
			expandingMacroNameStack.push(currentMacroName);
		}

		/**
		 * Returns true, if the {@link IToken} is in the current macro expansion stack.
		 * The comparison is done on the token text.
		 */
		private boolean isInCurrentStack(IToken iToken) {
			// Compares text, so every token spelling a disabled macro name matches.
			return expandingMacroNameStack.contains(iToken.getText());
		}

		/** Removes the top element from the currently disabled macro name stack. */
		private void popDisabledMacroName() {
			expandingMacroNameStack.pop();
		}

		/**
		 * Returns true if {@code token} is already 'painted blue'. In this case, the
		 * given token shouldn't be expanded anymore.
		 */
		public boolean isPaintedBlue(IToken token) {
			// Compares identity, not equality: only the exact painted token object matches, not
			// other tokens with the same text.
			return bluePaintedTokens.contains(token);
		}

		/**
		 * Add the given token to the set of 'painted blue' tokens within this
		 * disabling context.
		 */
		private void paintBlue(IToken token) {
			bluePaintedTokens.add(token);
		}

		@Override
		public String toString() {
			// Painted tokens are shown with a trailing °.
			return "(" + StringUtils.concat(expandingMacroNameStack, ", ") + ")"
					+ " ("
					+ bluePaintedTokens.stream().map(token -> token.getText() + "°").collect(Collectors.joining(", "))
					+ ")";
		}
	}
}
