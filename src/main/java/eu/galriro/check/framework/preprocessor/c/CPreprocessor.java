package eu.galriro.check.framework.preprocessor.c;

import static eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils.applyReplacements;
import static eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils.locationFromToken;
import static eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils.replaceLineContinuationChars;
import static eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils.scanMacroContent;
import static eu.galriro.check.framework.scanner.ELanguage.OBJECTIVE_C;
import static eu.galriro.check.framework.scanner.ETokenType.GT;
import static eu.galriro.check.framework.scanner.ETokenType.LT;
import static eu.galriro.check.framework.scanner.ETokenType.PREPROCESSOR_DIRECTIVE;
import static eu.galriro.check.framework.scanner.ETokenType.PREPROCESSOR_INCLUDE;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.getLanguage;
import static org.solmerio.lib.commons.collections.CollectionUtils.getLast;
import static org.solmerio.lib.commons.string.StringUtils.stripPrefix;

import com.google.common.annotations.VisibleForTesting;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.objc.ObjectiveCPreprocessingUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link IPreprocessor} which implements a lossy version of the C/C++ preprocessor.
 * <nl>
 * <li>
 * Any macros or macro-like constructs coming from macros are marked with the origin "##macro##". This allows to filter
 * out any tokens which might be in the token stream because of a macro definition.
 * <li>Tokens which are part of a macro definition are dropped in the token stream. However, any tokens which are part
 * of a macro invocation are kept, but their origin token is set to that of the macro invocation, and their origin ID is
 * "##macro##".</nl>
 * 
 */
public class CPreprocessor implements IPreprocessor {

	/**
	 * The whole text must match, case-insensitively, with spaces only (no tabs) around the '#' and
	 * the words.
	 */
	private static final Pattern CTC_SKIP_PRAGMA_PATTERN = Pattern.compile(" *# *pragma +ctc +(skip|endskip) *",
			Pattern.CASE_INSENSITIVE);

	/**
	 * A predicate to check if a token is a macro token, ie. if it has been introduced through a macro-like construct.
	 */
	public static final Predicate<IToken> IS_MACRO_TOKEN = (token) -> "##macro##".equals(token.getOriginId());

	/**
	 * Recognizes the name of a file when it is included by a preprocessor directive. For a given string, e.g."
	 * #include <file>", group(1) carries the name of the file to be included inclusive '<' '>' or '"' '"' characters
	 * that are needed to decide from which paths the included file is acquired, 'i' is included to be able to handle
	 * ObjectiveC import specific case of importing a header file just once, but not restricting to just that but
	 * detects import_etc. to prevent it to be treated like an import.
	 */
	public static final Pattern INCLUDE_PATTERN = Pattern.compile("#\\s*(?:include_next|include|import)([^_\\w].*)");

	/**
	 * Pattern for C erroneous behaviour directives
	 */
	private static final Pattern ERROR_PATTERN = Pattern.compile("#\\s*error\\s*(.*)");

	/**
	 * Pattern for C warning directives
	 */
	private static final Pattern WARNING_PATTERN = Pattern.compile("#\\s*warning\\s*(.*)");

	/**
	 * Pattern for C line-control directives
	 */
	private static final Pattern LINE_PATTERN = Pattern.compile("#\\s*line\\s*(.*)");

	/**
	 * Pattern for C implementation-defined behaviour directives
	 */
	private static final Pattern PRAGMA_PATTERN = Pattern.compile("#\\s*pragma(.|(\\\n))*");

	/**
	 * After this level of nested includes, we assume that we hit a recursive include and stop including further files
	 * with an error.
	 */
	private static final int INCLUDE_NESTING_DEPTH_LIMIT = 20;

	/**
	 * Token types that are kept in included files when their source code is dropped.
	 */
	private static final EnumSet<ETokenType> INTERESTING_TOKEN_TYPES_IN_HEADERS;

	static {
		// Only directives and includes survive in included files when source code is dropped,
		// because defines and nested includes still affect the including file.
		INTERESTING_TOKEN_TYPES_IN_HEADERS = EnumSet.of(PREPROCESSOR_DIRECTIVE,
				PREPROCESSOR_INCLUDE);
	}

	private static final Logger LOGGER = LogManager.getLogger();

	private final ParsedMacroProvider macroProvider;
	private final boolean dropSourceCodeFromIncludedFiles;

	private final boolean disallowRepeatedIncludes;

	/**
	 * The logger is handed to each new MacroInvocationPreprocessor, so changing it affects only
	 * files processed afterwards.
	 */
	private MacroExpansionStepsLogger expansionStepsLogger = MacroExpansionStepsLogger.NO_OP;

	/** Resolves includes (see {@link #setIncludeResolver(BiFunction)}); by default none. */
	private BiFunction<String, String, IncludedTokens> includeResolver = (includingPath,
			includedName) -> IncludedTokens.empty();

	/**
	 * Constructor that keeps the tokens of included files and refuses repeated includes.
	 * 
	 * @param macroProvider
	 *            Defines to use. Will be manipulated (add/remove) during preprocessing.
	 */
	public CPreprocessor(ParsedMacroProvider macroProvider) {
		this(macroProvider, false, true);
	}

	/**
	 * Constructor
	 * 
	 * @param macroProvider
	 *            Defines to use. Will be manipulated (add/remove) during preprocessing.
	 * @param dropSourceCodeFromIncludedFiles
	 *            If false, all tokens will be included in the result. If true, all tokens of included files except
	 *            preprocessor directives and includes are dropped from the result.
	 * @param disallowRepeatedIncludes
	 *            If true, preprocessing files that had already been included leads to an error and content is dropped.
	 */
	public CPreprocessor(ParsedMacroProvider macroProvider, boolean dropSourceCodeFromIncludedFiles,
			boolean disallowRepeatedIncludes) {
		this.dropSourceCodeFromIncludedFiles = dropSourceCodeFromIncludedFiles;
		this.disallowRepeatedIncludes = disallowRepeatedIncludes;
		this.macroProvider = macroProvider;
	}

	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		List<PreprocessorTokenReplacement> replacements = computeTopLevelReplacements(uniformPath, tokens);
		return applyReplacements(replacements, tokens);
	}

	/** {@inheritDoc} */
	@Override
	public void setIncludeResolver(BiFunction<String, String, IncludedTokens> includeResolver) {
		this.includeResolver = includeResolver;
	}

	/**
	 * Removes, recursively, the entities whose tokens all come from the preprocessor (macro expansions and included
	 * files).
	 */
	public static void removePreprocessorTokens(List<ShallowEntity> entities) {
		entities.removeIf(entity -> entity.includedTokens().stream().allMatch(IS_MACRO_TOKEN));
		for (ShallowEntity entity : entities) {
			List<ShallowEntity> children = new ArrayList<>(entity.getChildren());
			removePreprocessorTokens(children);
			entity.setChildren(children);
		}
	}

	public void setExpansionStepsLogger(MacroExpansionStepsLogger expansionStepsLogger) {
		this.expansionStepsLogger = expansionStepsLogger;
	}

	public MacroExpansionStepsLogger getExpansionStepsLogger() {
		return expansionStepsLogger;
	}

	/**
	 * Returns the replacements that have to be made to the top-level token stream of the current file. This method is
	 * called also when another preprocessor is called to handle a used include.
	 */
	public List<PreprocessorTokenReplacement> computeTopLevelReplacements(String uniformPath, List<IToken> fileTokens) {
		// A fresh context per top-level call makes the given file the root of the include
		// hierarchy and empties the repeated-include history.
		IncludedFilesContext includedFiles = new IncludedFilesContext(uniformPath);
		List<PreprocessorTokenReplacement> replacements = computeTopLevelReplacements(uniformPath, fileTokens,
				includedFiles);

		// The original token list must stay unchanged. Finding macro-origin tokens in it means
		// some step modified input tokens in place.
		if (PreprocessedTokenStreamUtils.containsMacroExpandedContent(fileTokens)) {
			LOGGER.error("The preprocessor modified a token in the original token list (set the 'macro' origin) on file "
					+ uniformPath
					+ ". This could influence results of analyses based on \"entities without preprocessor-expansion tokens\". "
					+ "To debug this, we need the file and all relevant headers.");
		}

		return replacements;
	}

	/**
	 * Returns the replacements that have to be made to the top-level token stream of the current file. This method is
	 * called also when another preprocessor is called to handle a used include. The context must be preserved over the
	 * handling of includes, so it is just passed on.
	 */
	private List<PreprocessorTokenReplacement> computeTopLevelReplacements(String uniformPath, List<IToken> fileTokens,
			IncludedFilesContext includedFiles) {
		// These objects are created per file, so conditional regions never span an include
		// boundary. The macro provider, however, is shared by all files.
		MacroInvocationPreprocessor macroPreprocessor = new MacroInvocationPreprocessor(expansionStepsLogger);
		List<PreprocessorTokenReplacement> replacements = new ArrayList<>();
		IfDirectivePreprocessor.ConditionalRegionStack conditionalRegionStack = new IfDirectivePreprocessor.ConditionalRegionStack();
		FilePreprocessorContext fileContext = new FilePreprocessorContext(macroProvider, uniformPath,
				/* starting value is not relevant, gets always updated before first use */ 0);

		// Only the most recently added replacement is checked. This relies on replacements being
		// created in ascending order of their start index, each covering the tokens that follow
		// it. A token inside an earlier replacement would not be skipped.
		for (int originalTokenIndex = 0; originalTokenIndex < fileTokens.size(); originalTokenIndex++) {
			if (!replacements.isEmpty()
					&& getLast(replacements).replacesOriginalTokenIndex(originalTokenIndex)) {
				continue; /* this token was removed (or changed) through a previous preprocessing step */
			}

			PreprocessorTokenReplacement tokenReplacement = computeReplacementForPotentialExpansionAtTokenIndex(
					fileTokens, originalTokenIndex, includedFiles, macroPreprocessor, conditionalRegionStack,
					fileContext);
			if (tokenReplacement != null) {
				replacements.add(tokenReplacement);
			}
		}

		// Replacements are ordered by start index before they are applied or passed to the
		// Objective-C step.
		replacements.sort(Comparator.comparingInt(replacement -> replacement.originalTokensStartIndex));

		if (getLanguage(fileTokens) == OBJECTIVE_C) {
			return ObjectiveCPreprocessingUtils.generateNewAtTokensInReplacements(fileTokens, replacements);
		}

		return replacements;
	}

	private @Nullable PreprocessorTokenReplacement computeReplacementForPotentialExpansionAtTokenIndex(
			List<IToken> fileTokens, int originalTokenIndex, IncludedFilesContext includedFiles,
			MacroInvocationPreprocessor macroPreprocessor,
			IfDirectivePreprocessor.ConditionalRegionStack conditionalRegionStack, FilePreprocessorContext fileContext) {
		try {
			IToken token = fileTokens.get(originalTokenIndex);

			// A hierarchy size above 1 means this file was reached through an include, since the
			// root file is always at the bottom of the stack. When dropping is enabled, everything
			// up to the next directive or include is removed in one replacement, and the loop then
			// skips those tokens.
			if (dropSourceCodeFromIncludedFiles && includedFiles.includeHierarchy.size() > 1
					&& !INTERESTING_TOKEN_TYPES_IN_HEADERS.contains(token.getType())) {
				/* skip to next preprocessor directive or include. */
				return createReplacementUntilNextPreprocessorDirective(fileTokens, originalTokenIndex);
			}

			// The line number is set before any use, which is why its starting value does not
			// matter.
			fileContext.setLineNumber(token.getLineNumber());

			return computeReplacementForToken(originalTokenIndex, fileTokens, macroPreprocessor, fileContext,
					conditionalRegionStack, includedFiles);
		} catch (AssertionError | StackOverflowError | PreprocessorException e) {
			LogManager.getLogger()
					.error("Exception while preprocessing " + fileTokens.get(originalTokenIndex).getOriginId() + ":"
							+ fileTokens.get(originalTokenIndex).getLineNumber() + "\n"
							+ "include hierarchy: " + includedFiles.getCurrentIncludeHierarchy(), e);
			return new PreprocessorTokenReplacement(Collections.emptyList(), originalTokenIndex, originalTokenIndex,
					new PreprocessorUsageInformation(), e.getMessage(), includedFiles.getCurrentIncludeHierarchy());
		}
	}

	/**
	 * @return true iff this token is an include directive.
	 */
	public static boolean isIncludeDirectiveToken(IToken token) {
		// The text is matched after joining continued lines. For example "#include<a.h>" matches,
		// while "#include_guard x" and "#import_etc" do not, because the keyword must be followed
		// by a character that is neither '_' nor a word character.
		if (token.getType() == PREPROCESSOR_INCLUDE) {
			return true;
		} else if (token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
				&& INCLUDE_PATTERN.matcher(replaceLineContinuationChars(token.getText())).matches()) {
			return true;
		}
		return false;
	}

	private static PreprocessorTokenReplacement createReplacementUntilNextPreprocessorDirective(
			List<IToken> fileTokens, int originalTokenIndex) {
		// This is only reached for a token that is not of an interesting type. If no later
		// directive or include exists, -1 is mapped to the list size, dropping the rest of the
		// file.
		int indexOfNextRelevantToken = TokenStreamUtils.firstTokenOfType(fileTokens, originalTokenIndex,
				fileTokens.size(), INTERESTING_TOKEN_TYPES_IN_HEADERS);
		if (indexOfNextRelevantToken == -1) {
			indexOfNextRelevantToken = fileTokens.size();
		}

		return new PreprocessorTokenReplacement(Collections.emptyList(), originalTokenIndex, indexOfNextRelevantToken,
				new PreprocessorUsageInformation());
	}

	private PreprocessorTokenReplacement computeReplacementForToken(int originalTokenIndex, List<IToken> fileTokens,
			MacroInvocationPreprocessor macroPreprocessor, FilePreprocessorContext fileContext,
			IfDirectivePreprocessor.ConditionalRegionStack conditionalRegionStack, IncludedFilesContext includedFiles)
			throws PreprocessorException {
		IToken token = fileTokens.get(originalTokenIndex);

		// A "#" that the scanner could not classify is treated as a broken directive only when it
		// is the first token of its line. A "#" in the middle of a line is left to the normal
		// handling.
		if (isUnknownDirectiveSituation(originalTokenIndex, fileTokens, token)) {
			// treat as a bad directive: preprocessor error that we drop

			// drop the rest of the broken line
			int nextToken = getIndexOfNextLineToken(originalTokenIndex, fileTokens);

			// Everything from the "#" up to the first token on a later line is removed.
			return new PreprocessorTokenReplacement(CollectionUtils.emptyList(), originalTokenIndex, nextToken,
					new PreprocessorUsageInformation());
		}

		PreprocessorTokenReplacement result = null;
		// Macro lookup comes before the include and directive checks, so a token naming a defined
		// macro is always expanded rather than treated as anything else.
		Optional<MacroDefinition> macro = fileContext.findMacroDefinition(token, includedFiles);
		if (macro.isPresent()) {
			result = macroPreprocessor.expandTopLevelMacroInvocation(originalTokenIndex, fileTokens, macro.get(),
					fileContext, includedFiles);

			if (result != null) {
				// Expanded tokens take the origin and offset of the invocation token, so their
				// locations point at the invocation.
				result.setTokensOriginAndOffset(fileTokens.get(originalTokenIndex));
			}
		} else if (isIncludeDirectiveToken(token)) {
			PreprocessorUsageInformation preprocessorUsageInInclude = new PreprocessorUsageInformation();
			result = handleInclude(fileContext.uniformPath, fileTokens, includedFiles, originalTokenIndex,
					preprocessorUsageInInclude, fileContext, macroPreprocessor);
		} else if (token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE) {
			result = computeReplacementForPreprocessorDirectives(originalTokenIndex, fileTokens, fileContext,
					conditionalRegionStack, includedFiles, token);
		}

		return result;
	}

	private PreprocessorTokenReplacement computeReplacementForPreprocessorDirectives(int originalTokenIndex,
			List<IToken> fileTokens, FilePreprocessorContext fileContext,
			IfDirectivePreprocessor.ConditionalRegionStack conditionalRegionStack, IncludedFilesContext includedFiles,
			IToken token) throws PreprocessorException {
		PreprocessorTokenReplacement result = null;
		if (isErrorDirective(token) || isWarningDirective(token) || isLineDirective(token)) {
			result = handleSimpleDirective(includedFiles, originalTokenIndex, token, fileContext);
		} else if (IfDirectivePreprocessor.isConditionalDirective(token)) {
			result = IfDirectivePreprocessor.processIfDirective(fileTokens, originalTokenIndex, conditionalRegionStack,
					fileContext, this, includedFiles);
		} else {
			handleIfMacroDefinitionDirective(token);

			if (isCtcSkipPragma(token)) {
				/* ctc specific tokens should keep their usual role */
				/* NOP, keep token */
			} else {
				result = PreprocessorTokenReplacement.createSingleTokenRemoval(originalTokenIndex);
			}
		}
		return result;
	}

	private static boolean isCtcSkipPragma(IToken token) {
		return CTC_SKIP_PRAGMA_PATTERN.matcher(token.getText()).matches();
	}

	/**
	 * @return the index of the first token after startIndex that is on a different line than the token at startIndex
	 */
	private static int getIndexOfNextLineToken(int startIndex, List<IToken> tokens) {
		IToken startToken = tokens.get(startIndex);
		int end = startIndex + 1;
		// Line numbers of token starts are compared. For tokens on lines 3, 3, 3, 4 and startIndex
		// 0 this returns 3; if no later line exists it returns the list size.
		while (end < tokens.size() && tokens.get(end).getLineNumber() == startToken.getLineNumber()) {
			end++;
		}
		return end;
	}

	/**
	 * Checks if this token is a '#' that doesn't seem to be a valid preprocessor directive, in which case we interpret
	 * a '#' as a bad directive that is to be dropped/ignored.
	 */
	private static boolean isUnknownDirectiveSituation(int originalTokenIndex, List<IToken> fileTokens, IToken token) {
		if (token.getType() == ETokenType.ILLEGAL_CHARACTER
				&& token.getText().equals("#")
				// IMPROVE: should check if it is left unknown by any of the
				// macro preprocessors and if it is then "ignore" it,
				// ie. turn into no replacement
				&& (originalTokenIndex == 0
						|| fileTokens.get(originalTokenIndex - 1).getLineNumber() < token.getLineNumber())) {
			return true;
		}
		return false;
	}

	private static PreprocessorTokenReplacement handleSimpleDirective(IncludedFilesContext includedFiles,
			int originalTokenIndex,
			IToken token, FilePreprocessorContext context) {
		// Warning and line directives are removed without recording an error.
		if (!isErrorDirective(token)) {
			return PreprocessorTokenReplacement.createSingleTokenRemoval(originalTokenIndex);
		}

		String locationAndErrorMessage = token.getOriginId() + ":" + token.getLineNumber() + ": " + token.getText();
		String preprocessorMessage = "hit error directive in " + locationAndErrorMessage;
		// The deduplication set lives in the file context, so repeats are suppressed only within
		// one file's pass. The error is still attached to the replacement on every hit.
		if (context.storeNewLoggedErrorDirective(locationAndErrorMessage)) {
			// only log the first hit for the exact same message to avoid heavy processing times
			// and unreadability
			LogManager.getLogger().warn(preprocessorMessage + "\n(only first hit is logged)");
		}

		return PreprocessorTokenReplacement
				.createSingleTokenRemovalWithError(preprocessorMessage,
						includedFiles.getCurrentIncludeHierarchy(), originalTokenIndex,
						new PreprocessorUsageInformation());
	}

	/**
	 * @return true if the token is using the directive "#error"
	 */
	private static boolean isErrorDirective(IToken token) {
		return ERROR_PATTERN.matcher(token.getText()).matches();
	}

	/**
	 * @return true if the token is using the directive "#warning"
	 */
	private static boolean isWarningDirective(IToken token) {
		return WARNING_PATTERN.matcher(token.getText()).matches();
	}

	/**
	 * @return true if the token is using the directive "#line"
	 */
	private static boolean isLineDirective(IToken token) {
		return LINE_PATTERN.matcher(token.getText()).matches();
	}

	/**
	 * @param originalTokenIndex
	 *            the index of the directive token
	 */
	private PreprocessorTokenReplacement handleInclude(String uniformPath, List<IToken> fileTokens,
			IncludedFilesContext includedFiles, int originalTokenIndex,
			PreprocessorUsageInformation preprocessorUsageInformation,
			FilePreprocessorContext fileContext, MacroInvocationPreprocessor macroPreprocessor)
			throws PreprocessorException {
		IToken token = fileTokens.get(originalTokenIndex);

		// The hierarchy counts the root file too. Nested includes are refused once 21 files are on
		// the stack: the root plus 20 nested levels are processed, and an include inside the 20th
		// nested header is refused with an error.
		if (includedFiles.getCurrentIncludeHierarchy().size() > INCLUDE_NESTING_DEPTH_LIMIT) {
			return createSingleTokenRemovalWithError("hit include level limit of " + INCLUDE_NESTING_DEPTH_LIMIT,
					originalTokenIndex, includedFiles, preprocessorUsageInformation);
		}

		// Parse the include directive
		Matcher matcher = INCLUDE_PATTERN.matcher(replaceLineContinuationChars(token.getText()));
		if (!matcher.find()) {
			return createSingleTokenRemovalWithError("could not parse include directive",
					originalTokenIndex, includedFiles, preprocessorUsageInformation);
		}
		// group(1) is everything after the directive keyword. Trimming turns " <stdio.h>" into
		// "<stdio.h>".
		Optional<String> includedName = extractIncludedName(matcher.group(1).trim(), includedFiles, fileContext,
				macroPreprocessor);

		if (!includedName.isPresent()) {
			return createSingleTokenRemovalWithError("could not parse include directive",
					originalTokenIndex, includedFiles, preprocessorUsageInformation);
		}

		boolean isIncludeNext = token.getText().matches("#\\s*include_next[^_\\w].*");
		IncludedTokens pathAndTokens = resolveIncludedTokens(uniformPath, includedName.get(), isIncludeNext);
		String resolvedIncludePath = pathAndTokens.getFirst();
		List<IToken> includedTokens = pathAndTokens.getSecond();

		// Only the combination of no path and no tokens counts as unresolved. A resolved but empty
		// file is still processed like any other include.
		if (resolvedIncludePath == null && includedTokens.isEmpty()) {
			// The file could not be resolved or the file was not found, so the include is unresolved
			preprocessorUsageInformation.addUnresolvedIncludePath(includedName.get());
			return createSingleTokenRemovalWithError("unresolved include",
					originalTokenIndex, includedFiles, preprocessorUsageInformation);
		}

		// allIncludedPaths is never shrunk when a file is popped. So "repeated" here means the
		// path was seen anywhere earlier in this top-level run, including the root file itself and
		// headers included by siblings, not only a file on the current include path.
		if (disallowRepeatedIncludes && resolvedIncludePath != null
				&& includedFiles.isAlreadyIncludedBefore(resolvedIncludePath)) {
			return createSingleTokenRemovalWithError("repeated include",
					originalTokenIndex, includedFiles, preprocessorUsageInformation);
		}

		return preprocessIncludedTokens(includedTokens, resolvedIncludePath, fileTokens.get(originalTokenIndex),
				includedFiles, preprocessorUsageInformation, originalTokenIndex);
	}

	private static @NonNull PreprocessorTokenReplacement createSingleTokenRemovalWithError(String errorMessage,
			int originalTokenIndex, IncludedFilesContext includedFiles,
			PreprocessorUsageInformation preprocessorUsageInformation) {
		return PreprocessorTokenReplacement.createSingleTokenRemovalWithError(errorMessage,
				includedFiles.getCurrentIncludeHierarchy(), originalTokenIndex, preprocessorUsageInformation);
	}

	/**
	 * The token is the name included in the include directive without '#include'
	 *
	 * @return name of the included file without <,>,' and ".
	 */
	static Optional<String> extractIncludedName(String includeDirectiveNamePart, IncludedFilesContext includedFiles,
			FilePreprocessorContext fileContext, MacroInvocationPreprocessor macroPreprocessor)
			throws PreprocessorException {
		// The name part is always scanned as C++, whatever the language of the including file.
		List<IToken> includedNameTokens = scanMacroContent(includeDirectiveNamePart, ELanguage.CPP);

		if (includedNameTokens.isEmpty()) {
			return Optional.empty();
		}

		// Plain names like "a.h" or <a.h> are taken directly. Only when that fails are macros
		// expanded, to support computed includes such as an include of a macro name.
		Optional<String> result = extractIncludedNameWithoutMacroExpansion(includedNameTokens);

		if (result.isPresent()) {
			return result;
		}

		List<IToken> expandedTokens = macroPreprocessor.expandMacrosInTokenList(includedNameTokens,
				Collections.emptyList(), fileContext,
				new MacroInvocationPreprocessor.TokenDisablingContext(), new PreprocessorUsageInformation(),
				includedFiles).getFirst();

		result = extractIncludedNameWithoutMacroExpansion(expandedTokens);

		// Spaces are removed only from names found after expansion; the direct path above returns
		// the name unchanged.
		return result.map(s -> s.replace(" ", ""));
	}

	/**
	 * Given a list of tokens representing an included path, return the path as a string if the tokens can be resolved
	 * without macro expansion. Return an empty optional otherwise.
	 */
	public static Optional<String> extractIncludedNameWithoutMacroExpansion(List<IToken> includedNameTokens) {
		if (includedNameTokens.isEmpty()) {
			return Optional.empty();
		}

		// First strip all comments from the tokens.
		includedNameTokens = CollectionUtils.filter(includedNameTokens,
				token -> token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT);

		IToken firstToken = includedNameTokens.get(0);
		// Only the first token is inspected, and trailing tokens are ignored. A length above 2
		// rejects an empty literal; for example "\"a.h\"" yields a.h.
		if (firstToken.getType() == ETokenType.STRING_LITERAL && firstToken.getText().length() > 2) {
			return Optional.of(firstToken.getText().substring(1, firstToken.getText().length() - 1));
		}

		// This needs at least one token between '<' and '>', so "<>" yields empty. For
		// <sys/types.h> the inner token texts are concatenated.
		if (includedNameTokens.size() > 2 && TokenStreamUtils.startsWith(includedNameTokens, LT) &&
				TokenStreamUtils.endsWith(includedNameTokens, GT)) {

			return Optional.of(TokenStreamTextUtils.concatTokenTexts(includedNameTokens.subList(1,
					includedNameTokens.size() - 1)));
		}

		return Optional.empty();
	}

	/**
	 * Preprocesses the tokens of a resolved include and returns the replacement for the include directive.
	 */
	private PreprocessorTokenReplacement preprocessIncludedTokens(List<IToken> includedTokens,
			String resolvedIncludePath,
			IToken includeDirectiveToken, IncludedFilesContext includedFiles,
			PreprocessorUsageInformation preprocessorUsageInformation, int originalTokenIndex) {

		preprocessorUsageInformation.addIncludedPath(resolvedIncludePath);

		// Process included file (carrying over the macro context)
		includedFiles.pushIncludedPath(resolvedIncludePath);
		// The same include context and macro provider are passed down. Defines and undefs made in
		// the header therefore stay visible to the including file after this call, and the
		// header's path stays recorded for the repeated-include check.
		List<PreprocessorTokenReplacement> replacements = computeTopLevelReplacements(resolvedIncludePath,
				includedTokens,
				includedFiles);
		// The pop must match the push above; otherwise the hierarchy used for the nesting limit
		// and error messages would keep the header as the current file.
		includedFiles.popIncludedPath();
		List<IToken> resultTokens = applyReplacements(replacements, includedTokens);

		/*
		 * mark all included tokens as macro tokens located at the include directive
		 */
		for (int index = 0; index < resultTokens.size(); index++) {
			IToken resultToken = resultTokens.get(index);
			// Every resulting token gets the include directive's offset and line and the
			// "##macro##" origin. IS_MACRO_TOKEN then holds for all of them, and they point at the
			// directive rather than into the header.
			resultTokens.set(index, resultToken.newToken(resultToken.getType(),
					includeDirectiveToken.getOffset(),
					includeDirectiveToken.getLineNumber(),
					resultToken.getText(), "##macro##"));
		}

		List<String> errors = new ArrayList<>();
		// Errors of nested replacements are joined with newlines. A nested include's own
		// replacement already carries the errors joined from its file, so errors from deep headers
		// propagate up to the top-level directive.
		for (PreprocessorTokenReplacement replacement : replacements) {
			preprocessorUsageInformation.addFrom(replacement.preprocessorUsageInformation);

			String errorMessage = replacement.errorMessage;
			if (errorMessage != null) {
				errors.add(errorMessage);
			}
		}

		if (!errors.isEmpty()) {
			// Both variants replace exactly the directive token, the range from originalTokenIndex
			// to originalTokenIndex + 1.
			return new PreprocessorIncludeTokenReplacement(
					resultTokens,
					originalTokenIndex, originalTokenIndex + 1,
					preprocessorUsageInformation,
					StringUtils.concat(errors, "\n"),
					includedFiles.getCurrentIncludeHierarchy(),
					resolvedIncludePath);
		}

		return new PreprocessorIncludeTokenReplacement(resultTokens, originalTokenIndex, originalTokenIndex + 1,
				preprocessorUsageInformation,
				resolvedIncludePath);
	}

	/**
	 * @return true if this token is an '#pragma' preprocessor directive
	 */
	public static boolean isPragmaDirectiveToken(IToken token) {
		return PRAGMA_PATTERN.matcher(token.getText()).matches();
	}

	/**
	 * Handles '#define', '#immutable_define' and '#undef' directives by updating the macro provider.
	 */
	private void handleIfMacroDefinitionDirective(IToken token) {
		// Trimming and removing the first character strips the leading '#'. For example "# define
		// X 1" becomes " define X 1", and the later trim gives "define X 1".
		String content = token.getText().trim().substring(1);
		List<IToken> subTokens = scanMacroContent(content, token.getLanguage());
		if (subTokens.isEmpty()) {
			return;
		}

		switch (subTokens.get(0).getText()) {
		case "define":
			// A bare "#define" without a name is ignored. Otherwise the remainder after the
			// keyword, such as "X 1", is passed on as the definition text.
			if (subTokens.size() > 1) {
				macroProvider.define(stripPrefix(content.trim(), "define").trim(), locationFromToken(token),
						token.getLanguage(), false);
			}
			return;
		case "immutable_define":
			if (subTokens.size() > 1) {
				macroProvider.define(stripPrefix(content.trim(), "immutable_define").trim(), locationFromToken(token),
						token.getLanguage(), true);
			}
			return;
		case "undef":
			if (subTokens.size() > 1) {
				// Only the name token is used; anything after it is ignored.
				macroProvider.undefine(subTokens.get(1).getText());
			}
			return;
		default:
			break;
		}
	}

	/*
	 *
	 * *******************************************************************************************************
	 * *********************** GETTER **************************************************************************
	 * *******************************************************************************************************
	 */

	public ParsedMacroProvider getCurrentDefines() {
		return macroProvider;
	}

	/**
	 * Resolves an include. No include is resolved by default.
	 */
	protected Optional<String> resolveInclude(String includingUniformPath, String includedName, boolean isIncludeNext) {
		return Optional.empty();
	}

	/**
	 * Resolves an include to its path and tokens with the include resolver. No include is resolved by default.
	 */
	protected IncludedTokens resolveIncludedTokens(String includingUniformPath, String includedName,
			boolean isIncludeNext) {
		// Subclasses supply included files here. The first element is the resolved path and the
		// second the file's tokens; handleInclude reports the include as unresolved when the path
		// is null and the tokens are empty.
		return includeResolver.apply(includingUniformPath, includedName);
	}

	/**
	 * Stores information about which files and macro definitions have been used during the preprocessing.
	 */
	public static class PreprocessorUsageInformation implements Serializable {

		private static final long serialVersionUID = 1L;

		// lazily initialize the dependencies
		private Set<MacroDefinition> contentDependencyMacros = null;
		private Set<MacroDefinition> definitionDependencyMacros = null;
		private Set<String> includedUniformPaths = null;

		private Set<String> unresolvedIncludePaths = null;

		/**
		 * All four sets are always created together, so a null in any of them means none exist
		 * yet.
		 */
		private void initializeIfNecessary() {
			if (contentDependencyMacros == null || definitionDependencyMacros == null ||
					includedUniformPaths == null || unresolvedIncludePaths == null) {
				contentDependencyMacros = new HashSet<>();
				definitionDependencyMacros = new HashSet<>();
				includedUniformPaths = new HashSet<>();
				unresolvedIncludePaths = new HashSet<>();
			}
		}

		void addMacroContentDependencyOn(MacroDefinition macro) {
			initializeIfNecessary();
			contentDependencyMacros.add(macro);
		}

		void addMacroDefinitionDependencyOn(MacroDefinition macro) {
			initializeIfNecessary();
			definitionDependencyMacros.add(macro);
		}

		/**
		 * Once initialized, the internal set itself is returned; before that, an immutable empty
		 * set is returned.
		 */
		public Set<MacroDefinition> getDefinitionDependencyMacros() {
			// if not set we did not have any content or definition dependency
			if (definitionDependencyMacros == null) {
				return Collections.emptySet();
			}

			return definitionDependencyMacros;
		}

		public Set<MacroDefinition> getContentDependencyMacros() {
			// if not set we did not have any content or definition dependency
			if (contentDependencyMacros == null) {
				return Collections.emptySet();
			}

			return contentDependencyMacros;
		}

		/**
		 * Returns the included uniform paths.
		 */
		public Set<String> getIncludedUniformPaths() {
			// if not set we did not have any includes of project files
			if (includedUniformPaths == null) {
				return Collections.emptySet();
			}
			return includedUniformPaths;
		}

		private void addIncludedPath(String uniformPath) {
			initializeIfNecessary();
			includedUniformPaths.add(uniformPath);
		}

		public void addFrom(PreprocessorUsageInformation preprocessorUsageInformation) {
			initializeIfNecessary();
			contentDependencyMacros.addAll(preprocessorUsageInformation.getContentDependencyMacros());
			definitionDependencyMacros.addAll(preprocessorUsageInformation.getDefinitionDependencyMacros());
			addIncludeInfoFrom(preprocessorUsageInformation);
		}

		/**
		 * Unlike addFrom, this merges only included and unresolved paths, not macro dependencies.
		 */
		public void addIncludeInfoFrom(PreprocessorUsageInformation preprocessorUsageInformation) {
			initializeIfNecessary();
			includedUniformPaths.addAll(preprocessorUsageInformation.getIncludedUniformPaths());
			unresolvedIncludePaths.addAll(preprocessorUsageInformation.getUnresolvedIncludePaths());
		}

		private void addUnresolvedIncludePath(String includedName) {
			initializeIfNecessary();
			unresolvedIncludePaths.add(includedName);
		}

		public Set<String> getUnresolvedIncludePaths() {
			if (unresolvedIncludePaths == null){
				return Collections.emptySet();
			}
			return unresolvedIncludePaths;
		}
	}

	static class IncludedFilesContext {

		private final Set<String> allIncludedPaths = new HashSet<>();
		private final Deque<String> includeHierarchy = new ArrayDeque<>();

		@VisibleForTesting
		IncludedFilesContext(String sourceFileUniformPath) {
			pushIncludedPath(sourceFileUniformPath);
		}

		private void pushIncludedPath(String uniformPath) {
			allIncludedPaths.add(uniformPath);
			// push adds at the head, so the innermost file comes first.
			includeHierarchy.push(uniformPath);
		}

		private void popIncludedPath() {
			includeHierarchy.pop();
		}

		private boolean isAlreadyIncludedBefore(String uniformPath) {
			return allIncludedPaths.contains(uniformPath);
		}

		/**
		 * @return an unmodifiable copy of the current include hierarchy, innermost file first.
		 */
		public UnmodifiableList<String> getCurrentIncludeHierarchy() {
			return CollectionUtils.asUnmodifiable(new ArrayList<>(includeHierarchy));
		}
	}

	/**
	 * Provides context for the preprocessing of a file.
	 */
	static class FilePreprocessorContext {

		private final ParsedMacroProvider macroProvider;
		final String uniformPath;

		int lineNumber;

		/**
		 * Error directive messages that have already been logged.
		 */
		private final HashSet<String> loggedErrorDirectiveHits = new HashSet<>();

		/**
		 * @param uniformPath
		 *            The path of the file that is being preprocessed.
		 */
		@VisibleForTesting
		FilePreprocessorContext(ParsedMacroProvider macroProvider, String uniformPath, int lineNumber) {
			CCSMAssert.isNotNull(uniformPath);

			this.macroProvider = macroProvider;
			this.uniformPath = uniformPath;
			this.lineNumber = lineNumber;
		}

		/**
		 * The given String is added to the set of known messages. The return value indicates if the message was new.
		 */
		private boolean storeNewLoggedErrorDirective(String locationAndErrorMessage) {
			// add returns true if the value wasn't in the set yet
			return loggedErrorDirectiveHits.add(locationAndErrorMessage);
		}

		/**
		 * Sets the line number of the token that is currently processed.
		 */
		void setLineNumber(int lineNumber) {
			this.lineNumber = lineNumber;
		}

		/**
		 * Tries to find a macro definition for the given token, falling back to compiler-defined macros if the name
		 * is neither defined nor explicitly undefined.
		 *
		 * @param currentToken
		 *            token to find a macro name for.
		 */
		Optional<MacroDefinition> findMacroDefinition(IToken currentToken, IncludedFilesContext includedFiles) {
			String currentMacroName = currentToken.getText();

			Optional<MacroDefinition> macro = Optional.ofNullable(macroProvider
					.getDefinition(currentMacroName));

			// check if the name is known to be explicitly undefined
			if (!macro.isPresent() && !macroProvider.isExplicitlyUndefined(currentMacroName)) {
				macro = CompilerDefinedMacroSupplier.getMacroForName(currentMacroName, includedFiles, this);
			}
			return macro;
		}
	}

	static class PreprocessorException extends Exception {

		private static final long serialVersionUID = 1L;

		public PreprocessorException(String message) {
			super(message);
		}
	}
}
