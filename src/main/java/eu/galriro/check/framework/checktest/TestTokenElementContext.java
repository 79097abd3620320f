package eu.galriro.check.framework.checktest;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;
import eu.galriro.check.util.clang.ClangTranslationUnitWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.assertj.core.api.Assertions;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.Log4jLogger;
import org.solmerio.lib.commons.string.StringUtils;

/** A {@link ITokenElementContext} to be used for testing. */
public class TestTokenElementContext implements ITokenElementContext {

	/**
	 * The uniform path. If provided via constructor, this is the id assigned to
	 * the snippets.
	 */
	private String uniformPath;

	/** The unfiltered content. */
	private String unfilteredCode;

	/** The filtered content. */
	private String filteredCode;

	private ILogger logger;

	/** See {@link ITokenElement#getLanguage()}. */
	private ELanguage language;

	/**
	 * The list of regions to filter, in form of the start offset (inclusive) and the end
	 * offset (exlusive).
	 */
	private List<Pair<Integer, Integer>> filteredRegions;

	// Caching values

	/** Cache for the tokens of the element context. */
	private final Map<ECodeViewOption, List<IToken>> tokensCache;

	/** Cache for the root shallow parser entity. */
	private final Map<ECodeViewOption, ShallowEntity> rootEntityCache;

	/** Cache for the shallow entities. */
	private final Map<ECodeViewOption, List<ShallowEntity>> abstractSyntaxTreeCache;

	/** Cache for the type resolution. */
	private final Map<ECodeViewOption, ITypeResolution> typeResolutionCache;

	/** Init in-class caches */
	{
		tokensCache = new HashMap<>();
		rootEntityCache = new HashMap<>();
		abstractSyntaxTreeCache = new HashMap<>();
		typeResolutionCache = new HashMap<>();
	}

	/**
	 * Creates an element context without a file, which log4j logs for; the file is set with
	 * {@link #reset(CheckTestSubjectFile, ELanguage)}.
	 */
	public TestTokenElementContext() {
		logger = new Log4jLogger(TestTokenElementContext.class);
		filteredRegions = new ArrayList<>();
	}

	/**
	 * Creates an element context using the given {@link ILogger}, unfiltered code will be
	 * taken from the given {@link File}.
	 * 
	 * @param unfilteredCodeFile
	 *            the file to read the unfiltered code from; its path is used as the
	 *            uniform path.
	 * @param language
	 *            See {@link ITokenElement#getLanguage()}.
	 * @param logger
	 *            See {@link #getLogger()}.
	 * @throws IOException
	 *             if the given file can not be opened.
	 */
	public TestTokenElementContext(File unfilteredCodeFile, ELanguage language, ILogger logger) throws IOException {
		// Line breaks are normalised to "\n", so filter offsets and token positions do not depend
		// on the file's line-break style. Normalised separators let getElementName split on '/'.
		this(
				FileSystemUtils.normalizeSeparators(unfilteredCodeFile.getAbsolutePath()),
				language,
				StringUtils.replaceLineBreaks(FileSystemUtils.readFile(unfilteredCodeFile), "\n"),
				Collections.emptyList(),
				logger);
	}

	/**
	 * Creates an element context using the given unfiltered code and the given
	 * {@link ILogger}.
	 * 
	 * @param uniformPath
	 *            the uniform path to assign to this context.
	 * @param language
	 *            See {@link ITokenElement#getLanguage()}.
	 * @param unfilteredCode
	 *            the unfiltered code for the context to return. See
	 *            {@link ITokenElementContext#getTextContent(ETextViewOption)}.
	 * @param filterPatterns
	 *            the collection of patterns of code sections that should be removed from
	 *            the code before returning the content in the
	 *            {@link ETextViewOption#FILTERED_CONTENT} view.
	 * @param logger
	 *            See {@link #getLogger()}.
	 */
	public TestTokenElementContext(String uniformPath, ELanguage language, String unfilteredCode,
			List<Pattern> filterPatterns, ILogger logger) {
		this.uniformPath = uniformPath;
		this.unfilteredCode = unfilteredCode;
		// The language is required because scanning, parsing and type tracking are chosen by it.
		this.language = Objects.requireNonNull(language);
		this.logger = logger;

		// calculate regions
		filteredRegions = new ArrayList<>();
		// Every match of every pattern becomes a region. Matches from different patterns may
		// overlap, and a zero-length match yields start == end; both are rejected by the
		// assertions below.
		for (Pattern filterPattern : filterPatterns) {
			Matcher matcher = filterPattern.matcher(unfilteredCode);
			while (matcher.find()) {
				filteredRegions.add(new Pair<>(matcher.start(), matcher.end()));
			}
		}
		// Sorting comes before validation and filtering because both compare each region only with
		// its neighbour in the list.
		filteredRegions.sort(CollectionUtils.getPairComparator());
		assertFilterRegionsValid(filteredRegions);

		// compute filtered content
		filteredCode = filterContent(unfilteredCode, filteredRegions);
	}

	/**
	 * Filters out the code section in {@code unfilteredCode} that is specified through
	 * {@code filterRegions}.
	 */
	private static String filterContent(String unfilteredCode, List<Pair<Integer, Integer>> filterRegions) {
		// Assumes the regions are sorted, non-overlapping and have an exclusive end. The code
		// between regions is kept. Example: "abcdefgh" with [1,3) and [5,6) gives "a" + "de" +
		// "gh" = "adegh".
		if (filterRegions.isEmpty()) {
			return unfilteredCode;
		}

		StringBuilder filteredCode = new StringBuilder();

		if (filterRegions.get(0).getFirst() != 0) {
			filteredCode.append(unfilteredCode.subSequence(0, filterRegions.get(0).getFirst()));
		}

		for (int i = 0; i < filterRegions.size() - 1; i++) {
			filteredCode.append(unfilteredCode.subSequence(
					filterRegions.get(i).getSecond(),
					filterRegions.get(i + 1).getFirst()));
		}

		if (CollectionUtils.getLast(filterRegions).getSecond() != unfilteredCode.length()) {
			filteredCode.append(unfilteredCode.subSequence(
					CollectionUtils.getLast(filterRegions).getSecond(),
					unfilteredCode.length()));
		}

		return filteredCode.toString();
	}

	/**
	 * Asserts that the given regions to filter (see {@link #getTextContent(ETextViewOption)}) are valid.
	 */
	private static void assertFilterRegionsValid(List<Pair<Integer, Integer>> filteredRegions) {
		// Each region must be non-empty. Zero-length pattern matches fail here.
		filteredRegions.forEach(region -> {
			Assertions.assertThat(region.getFirst() < region.getSecond()).isTrue();
		});

		// After sorting, neighbouring regions may touch but must not overlap. Otherwise
		// filterContent would copy text backwards or twice.
		for (int i = 0; i < filteredRegions.size() - 1; i++) {
			Assertions.assertThat(filteredRegions.get(i).getSecond() <= filteredRegions.get(i + 1).getFirst())
					.as("Overlapping filter regions.").isTrue();
		}
	}

	/**
	 * Sets the file of this context, in the given language, without filtered regions, and drops all that was
	 * computed for the file before.
	 */
	public void reset(CheckTestSubjectFile file, ELanguage language) {
		uniformPath = file.uniformPath;
		unfilteredCode = file.unfilteredCodeFileContent;
		filteredCode = unfilteredCode;
		this.language = Objects.requireNonNull(language);
		filteredRegions = new ArrayList<>();
		tokensCache.clear();
		rootEntityCache.clear();
		abstractSyntaxTreeCache.clear();
		typeResolutionCache.clear();
	}

	@Override
	public ELanguage getLanguage() {
		return language;
	}

	@Override
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * This hook runs just before a type resolution is computed for a view. Results are cached, so
	 * it runs at most once per view.
	 */
	protected void accessTypeResolution() {
	}

	protected void accessAst() {
	}

	@Override
	public ILogger getLogger() {
		return logger;
	}

	/**
	 * Maps an offset in the unfiltered code to the matching offset in the filtered code. Regions
	 * must be sorted and non-overlapping. Example: with regions [2,5) and [8,9), offset 7 maps to
	 * 7 - 3 = 4.
	 */
	protected int getFilteredOffset(int unfilteredCodeOffset) {
		int filteredOffset = unfilteredCodeOffset;

		for (Pair<Integer, Integer> filterRegion : filteredRegions) {
			if (filterRegion.getFirst() < unfilteredCodeOffset
					&& filterRegion.getSecond() <= unfilteredCodeOffset) {
				filteredOffset -= (filterRegion.getSecond() - filterRegion.getFirst());
			} else if (filterRegion.getFirst() <= unfilteredCodeOffset) {
				return getFilteredOffset(filterRegion.getSecond());
			} else {
				break;
			}
		}

		// The character at the mapped offset must equal the character at the original offset. The
		// mapped offset must therefore lie inside the filtered code.
		CCSMAssert.isTrue(
				filteredCode.codePointAt(filteredOffset) == unfilteredCode.codePointAt(unfilteredCodeOffset),
				"Computation of filtered offset in Custom check test context is wrong.");

		return filteredOffset;
	}

	protected boolean isInFilteredRegion(int unfilteredCodeOffset) {
		for (Pair<Integer, Integer> filterRegion : filteredRegions) {
			// The end offset is exclusive, so the offset just after a region is not filtered.
			if (filterRegion.getFirst() <= unfilteredCodeOffset && unfilteredCodeOffset < filterRegion.getSecond()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getTextContent(ETextViewOption view) {
		switch (view) {
		case UNFILTERED_CONTENT:
			return unfilteredCode;
		case FILTERED_CONTENT:
			return filteredCode;
		}
		// This is reached only if ETextViewOption has a constant the switch does not handle.
		throw new AssertionError("Missing case for " + view);
	}

	@Override
	public List<IToken> getTokens(ECodeViewOption view) {
		// containsKey is checked rather than a null result from get, so a cached value is reused
		// even if it is null.
		if (tokensCache.containsKey(view)) {
			return tokensCache.get(view);
		}

		List<IToken> tokens = computeTokens(view);
		tokensCache.put(view, tokens);
		return tokens;
	}

	/** Computes the tokens of this element context in the given {@link ECodeViewOption}. */
	private List<IToken> computeTokens(ECodeViewOption view) throws AssertionError {
		switch (view) {
		case UNFILTERED:
			return CollectionUtils.asUnmodifiable(ScannerUtils.getTokens(
					getTextContent(ETextViewOption.UNFILTERED_CONTENT),
					getLanguage(),
					getUniformPath()));
		case FILTERED:
			return CollectionUtils.asUnmodifiable(ScannerUtils.getTokens(
					getTextContent(ETextViewOption.FILTERED_CONTENT),
					getLanguage(),
					getUniformPath()));
		case UNFILTERED_PREPROCESSED:
			// The preprocessed views pass the freshly scanned tokens of the unfiltered or filtered
			// text through calculateLocalPreprocessedTokens.
			return calculateLocalPreprocessedTokens(
					ScannerUtils.getTokens(
							getTextContent(ETextViewOption.UNFILTERED_CONTENT),
							getLanguage(),
							getUniformPath()));

		case FILTERED_PREPROCESSED:
			return calculateLocalPreprocessedTokens(
					ScannerUtils.getTokens(
							getTextContent(ETextViewOption.FILTERED_CONTENT),
							getLanguage(),
							getUniformPath()));

		}

		throw new AssertionError("Missing case for " + view);
	}

	@Override
	public ShallowEntity getRootEntity(ECodeViewOption view) throws CheckException {
		if (rootEntityCache.containsKey(view)) {
			return rootEntityCache.get(view);
		}

		ShallowEntity rootEntity = computeRootEntity(view);
		rootEntityCache.put(view, rootEntity);
		return rootEntity;
	}

	/**
	 * Computes and returns a {@link DocumentRootShallowEntity} representing the root of the
	 * tree of {@link ShallowEntity} for this element.
	 */
	private ShallowEntity computeRootEntity(ECodeViewOption view) throws CheckException, AssertionError {
		DocumentRootShallowEntity rootEntity = new DocumentRootShallowEntity(getElementName());

		// UNFILTERED has no tree here. Asking for its root entity, tree or type resolution throws
		// AssertionError.
		switch (view) {
		case FILTERED:
			rootEntity.setChildren(getAbstractSyntaxTree(ECodeViewOption.FILTERED));
			break;
		case UNFILTERED_PREPROCESSED:
			rootEntity.setChildren(getAbstractSyntaxTree(ECodeViewOption.UNFILTERED_PREPROCESSED));
			break;
		case FILTERED_PREPROCESSED:
			rootEntity.setChildren(getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED));
			break;
		default:
			throw new AssertionError("The ECodeViewOption " + view + " is not supported.");
		}

		return rootEntity;
	}

	@Override
	public List<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption view) throws CheckException {
		if (abstractSyntaxTreeCache.containsKey(view)) {
			return abstractSyntaxTreeCache.get(view);
		}

		List<ShallowEntity> abstractSyntaxTree = computeAbstractSyntaxTree(view);
		abstractSyntaxTreeCache.put(view, abstractSyntaxTree);
		return abstractSyntaxTree;
	}

	/**
	 * Computes and returns a {@link List} of {@link ShallowEntity}s representing the tree of
	 * entities represented by this element.
	 */
	private List<ShallowEntity> computeAbstractSyntaxTree(ECodeViewOption view) throws CheckException, AssertionError {
		switch (view) {
		case FILTERED:
			// FILTERED is parsed from the FILTERED_PREPROCESSED tokens. For CPP, the tokens added
			// by the preprocessor are then removed from the entities. That removal is the only
			// difference from FILTERED_PREPROCESSED.
			try {
				return parseTokens(ECodeViewOption.FILTERED_PREPROCESSED, true);
			} catch (ShallowParserException e) {
				throw new CheckException(e);
			}
		case UNFILTERED_PREPROCESSED:
			try {
				return parseTokens(ECodeViewOption.UNFILTERED_PREPROCESSED, false);
			} catch (ShallowParserException e) {
				throw new CheckException(e);
			}
		case FILTERED_PREPROCESSED:
			try {
				return parseTokens(ECodeViewOption.FILTERED_PREPROCESSED, false);
			} catch (ShallowParserException e) {
				throw new CheckException(e);
			}
		default:
			throw new AssertionError("The ECodeViewOption " + view + " is not supported.");
		}
	}

	@Override
	public ITypeResolution getTypeResolution(ECodeViewOption view) throws CheckException {
		if (typeResolutionCache.containsKey(view)) {
			return typeResolutionCache.get(view);
		}

		ITypeResolution typeResolution = computeTypeResolution(view);
		typeResolutionCache.put(view, typeResolution);
		return typeResolution;
	}

	/**
	 * Computes and returns the {@link ITypeResolution} for this {@link ITokenElementContext}.
	 */
	private ITypeResolution computeTypeResolution(ECodeViewOption view) throws CheckException {
		switch (view) {
		case FILTERED:
			accessTypeResolution();
			return TypeTrackerFactory.createTypeTracker(getLanguage()).createTypeResolution(
					getAbstractSyntaxTree(ECodeViewOption.FILTERED),
					logger);
		case UNFILTERED_PREPROCESSED:
			accessTypeResolution();
			return TypeTrackerFactory.createTypeTracker(getLanguage()).createTypeResolution(
					getAbstractSyntaxTree(ECodeViewOption.UNFILTERED_PREPROCESSED),
					logger);
		case FILTERED_PREPROCESSED:
			accessTypeResolution();
			return TypeTrackerFactory.createTypeTracker(getLanguage()).createTypeResolution(
					getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED),
					logger);
		default:
			throw new AssertionError("The ECodeViewOption " + view + " is not supported.");
		}
	}

	/**
	 * @return the name of the element this context represents, taken from
	 *         {@link #getUniformPath()}.
	 */
	private String getElementName() {
		// The element name is the part of the uniform path after the last '/'.
		return StringUtils.getLastPart(getUniformPath(), '/');
	}

	/**
	 * Parses the given token stream into a list of {@link ShallowEntity}s.
	 * 
	 * @param codeViewOption
	 *            See {@link ITokenElementContext#getAbstractSyntaxTree(ECodeViewOption)}.
	 * @param removePreprocessorTokens
	 *            remove tokens that were added by the preprocessor.
	 * @return the first children of the {@link DocumentRootShallowEntity}.
	 */
	private List<ShallowEntity> parseTokens(
			ECodeViewOption codeViewOption,
			boolean removePreprocessorTokens) throws ShallowParserException {
		// Only the two preprocessed token views may be parsed. FILTERED reaches this method
		// through FILTERED_PREPROCESSED.
		CCSMAssert.isTrue(
				EnumSet.of(
						ECodeViewOption.FILTERED_PREPROCESSED,
						ECodeViewOption.UNFILTERED_PREPROCESSED).contains(codeViewOption),
				"can parse preprocessed tokens only: " + codeViewOption);

		List<ShallowEntity> entities =
				ShallowParserFactory.createParser(getLanguage()).parseTopLevel(getTokens(codeViewOption));

		// Preprocessor tokens are removed only for CPP. For other languages the flag has no
		// effect.
		if (getLanguage() == ELanguage.CPP && removePreprocessorTokens) {
			CPreprocessor.removePreprocessorTokens(entities);
		}

		return entities;
	}

	@Override
	public ClangTranslationUnitWrapper getClangTranslationUnitWrapper() {
		try {
			return ClangTranslationUnitWrapper.createForContext(this);
		} catch (SolmeRioException e) {
			// A clang failure becomes an assertion failure. The null return is reached only if
			// that failure does not throw.
			CCSMAssert.fail("Exception while parsing with clang: " + e.getMessage(), e);
			return null;
		}
	}

}
