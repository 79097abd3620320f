package eu.galriro.check.framework.preprocessor.c.new_c_preprocessor;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.MacroExpansionStepsLogger;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The new C/C++ preprocessor (behind the feature toggle USE_NEW_PREPROCESSOR): it handles #define and #undef (in the
 * given macro provider, which it shares with the included files), the conditional directives (with
 * {@link IfDirectivePreprocessor}), includes (found by the include resolver) and macro invocations (with
 * {@link NewMacroInvocationPreprocessor}). The other directives are removed. Expanded and included tokens get the
 * position of the invocation or include and the origin "##macro##".
 */
public class NewCPreprocessor implements IPreprocessor {

	/** The origin id of tokens that come from the preprocessor. */
	private static final String MACRO_ORIGIN_ID = "##macro##";

	/** After this many nested includes, an include is taken as recursive and refused. */
	private static final int INCLUDE_NESTING_DEPTH_LIMIT = 20;

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The macros; changed by the directives. */
	private final ParsedMacroProvider macroProvider;

	/** Whether the tokens of included files are kept (else only their macros take effect). */
	private final boolean keepSourceCodeOfIncludedFiles;

	/** Whether including a file a second time is refused. */
	private final boolean disallowRepeatedIncludes;

	/** The macro definitions of this family, by the provider's definitions they are parsed from. */
	private final Map<eu.galriro.check.framework.preprocessor.c.MacroDefinition, MacroDefinition> convertedMacros = new IdentityHashMap<>();

	/** Logs the steps of the macro expansions. */
	private MacroExpansionStepsLogger expansionStepsLogger = MacroExpansionStepsLogger.NO_OP;

	/** Resolves includes; by default none. */
	private BiFunction<String, String, IncludedTokens> includeResolver = (includingPath,
			includedName) -> IncludedTokens.empty();

	/**
	 * Constructor.
	 *
	 * @param keepSourceCodeOfIncludedFiles
	 *            whether the tokens of included files are part of the result
	 * @param disallowRepeatedIncludes
	 *            whether including a file that was included before is refused
	 */
	public NewCPreprocessor(ParsedMacroProvider macroProvider, boolean keepSourceCodeOfIncludedFiles,
			boolean disallowRepeatedIncludes) {
		this.macroProvider = macroProvider;
		this.keepSourceCodeOfIncludedFiles = keepSourceCodeOfIncludedFiles;
		this.disallowRepeatedIncludes = disallowRepeatedIncludes;
	}

	/** {@inheritDoc} */
	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		return preprocessFile(uniformPath, tokens, new IncludedFilesContext(uniformPath));
	}

	/** {@inheritDoc} */
	@Override
	public void setIncludeResolver(BiFunction<String, String, IncludedTokens> includeResolver) {
		this.includeResolver = includeResolver;
	}

	/** Returns the logger of the macro expansion steps. */
	public MacroExpansionStepsLogger getExpansionStepsLogger() {
		return expansionStepsLogger;
	}

	/** Returns the preprocessed tokens of the file. */
	private List<IToken> preprocessFile(String uniformPath, List<IToken> tokens, IncludedFilesContext includedFiles) {
		FilePreprocessorContext context = new FilePreprocessorContext(uniformPath);
		IfDirectivePreprocessor.ConditionalRegionStack conditionalRegions = new IfDirectivePreprocessor.ConditionalRegionStack();
		List<PreprocessorTokenReplacement> replacements = new ArrayList<>();
		int index = 0;
		while (index < tokens.size()) {
			PreprocessorTokenReplacement replacement;
			try {
				replacement = computeReplacement(tokens, index, context, conditionalRegions, includedFiles);
			} catch (PreprocessorException | AssertionError | StackOverflowError e) {
				LOGGER.error("Error while preprocessing " + uniformPath + ":" + tokens.get(index).getLineNumber()
						+ " (include hierarchy " + includedFiles.getCurrentIncludeHierarchy() + ")", e);
				replacement = null;
			}
			if (replacement == null || replacement.countReplacedTokens() <= 0) {
				index++;
				continue;
			}
			if (replacement instanceof PreprocessorErrorTokenReplacement error) {
				LOGGER.warn(error.errorMessage + " at " + uniformPath + ":" + tokens.get(index).getLineNumber());
			}
			replacements.add(replacement);
			index = replacement.originalTokensEndIndex;
		}
		return NewCPreprocessingUtils.applyReplacements(replacements, tokens);
	}

	/** Returns the replacement for the token at the given index, or null if it stays. */
	private PreprocessorTokenReplacement computeReplacement(List<IToken> tokens, int index,
			FilePreprocessorContext context, IfDirectivePreprocessor.ConditionalRegionStack conditionalRegions,
			IncludedFilesContext includedFiles) throws PreprocessorException {
		IToken token = tokens.get(index);
		context.lineNumber = token.getLineNumber();
		if (CPreprocessor.isIncludeDirectiveToken(token)) {
			return handleInclude(tokens, index, context, includedFiles);
		}
		if (token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE) {
			if (IfDirectivePreprocessor.isConditionalDirective(token)) {
				return IfDirectivePreprocessor.processIfDirective(tokens, index, conditionalRegions, context, this,
						includedFiles);
			}
			handleMacroDefinitionDirective(token);
			return new PreprocessorTokenReplacement(Collections.emptyList(), index, index + 1,
					new PreprocessorUsageInformation());
		}
		Optional<MacroDefinition> macro = context.findMacroDefinition(token, includedFiles);
		if (macro.isEmpty()) {
			return null;
		}
		PreprocessorTokenReplacement expansion = new NewMacroInvocationPreprocessor(expansionStepsLogger)
				.expandTopLevelMacroInvocation(index, tokens, macro.get(), context, includedFiles);
		if (expansion != null) {
			expansion.replacementTokens.replaceAll(expanded -> expanded.newToken(expanded.getType(), token.getOffset(),
					token.getLineNumber(), expanded.getText(), MACRO_ORIGIN_ID));
		}
		return expansion;
	}

	/** Applies a #define or #undef directive to the macro provider; other directives have no effect. */
	private void handleMacroDefinitionDirective(IToken token) {
		String content = CPreprocessingUtils.replaceLineContinuationChars(token.getText()).trim().substring(1).trim();
		String[] keywordAndRest = content.split("\\s+", 2);
		if (keywordAndRest.length < 2) {
			return;
		}
		if (keywordAndRest[0].equals("define")) {
			macroProvider.define(keywordAndRest[1], CPreprocessingUtils.locationFromToken(token), token.getLanguage(),
					false);
		} else if (keywordAndRest[0].equals("undef")) {
			macroProvider.undefine(keywordAndRest[1].split("\\s+")[0]);
		}
	}

	/** Replaces the include directive at the given index by the preprocessed tokens of the included file. */
	private PreprocessorTokenReplacement handleInclude(List<IToken> tokens, int index,
			FilePreprocessorContext context, IncludedFilesContext includedFiles) {
		IToken directive = tokens.get(index);
		PreprocessorUsageInformation usage = new PreprocessorUsageInformation();
		if (includedFiles.includeHierarchy.size() > INCLUDE_NESTING_DEPTH_LIMIT) {
			return error("hit include level limit of " + INCLUDE_NESTING_DEPTH_LIMIT, index, includedFiles);
		}
		Matcher matcher = CPreprocessor.INCLUDE_PATTERN
				.matcher(CPreprocessingUtils.replaceLineContinuationChars(directive.getText()));
		Optional<String> includedName = Optional.empty();
		if (matcher.find()) {
			includedName = CPreprocessor.extractIncludedNameWithoutMacroExpansion(
					CPreprocessingUtils.scanMacroContent(matcher.group(1).trim(), directive.getLanguage()));
		}
		if (includedName.isEmpty()) {
			return error("could not parse include directive", index, includedFiles);
		}
		IncludedTokens included = includeResolver.apply(context.uniformPath, includedName.get());
		String resolvedPath = included.getFirst();
		if (resolvedPath == null) {
			return error("unresolved include " + includedName.get(), index, includedFiles);
		}
		if (disallowRepeatedIncludes && !includedFiles.allIncludedPaths.add(resolvedPath)) {
			return error("repeated include", index, includedFiles);
		}
		includedFiles.includeHierarchy.push(resolvedPath);
		List<IToken> result = preprocessFile(resolvedPath, included.getSecond(), includedFiles);
		includedFiles.includeHierarchy.pop();
		if (!keepSourceCodeOfIncludedFiles) {
			result = Collections.emptyList();
		}
		List<IToken> located = CollectionUtils.map(result, token -> token.newToken(token.getType(),
				directive.getOffset(), directive.getLineNumber(), token.getText(), MACRO_ORIGIN_ID));
		return new PreprocessorTokenReplacement(located, index, index + 1, usage);
	}

	/** Returns a replacement that removes the token at the index with the error. */
	private static PreprocessorTokenReplacement error(String message, int index, IncludedFilesContext includedFiles) {
		return PreprocessorErrorTokenReplacement.createSingleTokenRemoval(message,
				includedFiles.getCurrentIncludeHierarchy(), index, new PreprocessorUsageInformation());
	}

	/** The files included during one top-level run. */
	static class IncludedFilesContext {

		/** All files met so far. */
		private final Set<String> allIncludedPaths = new HashSet<>();

		/** The files being preprocessed, innermost first. */
		private final Deque<String> includeHierarchy = new ArrayDeque<>();

		/** Constructor. */
		private IncludedFilesContext(String uniformPath) {
			allIncludedPaths.add(uniformPath);
			includeHierarchy.push(uniformPath);
		}

		/** Returns the include hierarchy, innermost file first. */
		public UnmodifiableList<String> getCurrentIncludeHierarchy() {
			return CollectionUtils.asUnmodifiable(new ArrayList<>(includeHierarchy));
		}
	}

	/** The state of the preprocessing of one file. */
	class FilePreprocessorContext {

		/** The uniform path of the file. */
		final String uniformPath;

		/** The line of the token being preprocessed. */
		int lineNumber;

		/** Constructor. */
		private FilePreprocessorContext(String uniformPath) {
			this.uniformPath = uniformPath;
		}

		/** Returns the macro that the token's text names, if it is defined. */
		Optional<MacroDefinition> findMacroDefinition(IToken token, IncludedFilesContext includedFiles) {
			eu.galriro.check.framework.preprocessor.c.MacroDefinition definition = macroProvider
					.getDefinition(token.getText());
			if (definition == null) {
				return Optional.empty();
			}
			return Optional.of(convertedMacros.computeIfAbsent(definition, parsed -> MacroDefinition
					.parseMacroDefinition(StringUtils.stripPrefix(parsed.toString(), "#define "),
							parsed.macroDeclarationLocation)));
		}
	}

	/** The macros the preprocessing of some tokens depends on. */
	public static class PreprocessorUsageInformation {

		/** The macros whose definedness was tested. */
		private final Set<MacroDefinition> definitionDependencyMacros = new HashSet<>();

		/** The macros that were expanded. */
		private final Set<MacroDefinition> contentDependencyMacros = new HashSet<>();

		/** Records that it was tested whether the macro is defined. */
		void addMacroDefinitionDependencyOn(MacroDefinition macro) {
			definitionDependencyMacros.add(macro);
		}

		/** Records that the macro was expanded. */
		void addMacroContentDependencyOn(MacroDefinition macro) {
			contentDependencyMacros.add(macro);
		}

		/** Adds the dependencies of the other usage information. */
		public void addFrom(PreprocessorUsageInformation other) {
			definitionDependencyMacros.addAll(other.definitionDependencyMacros);
			contentDependencyMacros.addAll(other.contentDependencyMacros);
		}
	}

	/** An error of the preprocessing that drops the current step. */
	static class PreprocessorException extends Exception {

		/** Serialization version. */
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		PreprocessorException(String message) {
			super(message);
		}
	}
}
