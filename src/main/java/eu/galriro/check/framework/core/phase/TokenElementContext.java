package eu.galriro.check.framework.core.phase;

import com.melnevo.index.metadata.IFileMetadata;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;

import java.nio.file.Paths;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.logging.Log4jLogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The context of one source file given as its text: the text has no filtered regions, so the filtered and
 * unfiltered views are the same. Tokens and entities are computed when first asked for and then kept.
 */
public class TokenElementContext implements ITokenElementContext {

	/** The uniform path. */
	private final String uniformPath;

	/** The language. */
	private final ELanguage language;

	/** The text. */
	private final String text;

	/** The tokens by view. */
	private final Map<ECodeViewOption, UnmodifiableList<IToken>> tokens = new EnumMap<>(ECodeViewOption.class);

	/** The top-level entities by view. */
	private final Map<ECodeViewOption, UnmodifiableList<ShallowEntity>> entities = new EnumMap<>(
			ECodeViewOption.class);

	/** The metadata stored beside the file. */
	private List<IFileMetadata> fileMetadata = List.of();

	/** The type resolutions by view. */
	private final Map<ECodeViewOption, ITypeResolution> typeResolutions = new EnumMap<>(ECodeViewOption.class);

	/** The analyzed files that this file may include, by uniform path. */
	private Map<String, TokenElementContext> includableFiles = Map.of();

	/** Constructor. */
	public TokenElementContext(String uniformPath, ELanguage language, String text) {
		this.uniformPath = uniformPath;
		this.language = language;
		this.text = text;
	}

	/** Sets the analyzed files that this file may include. */
	public void setIncludableFiles(Collection<TokenElementContext> files) {
		includableFiles = files.stream().collect(Collectors.toMap(file -> file.uniformPath, file -> file,
				(first, second) -> first));
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The included name is looked up among the includable files relative to the including file, else as the end of
	 * their paths.
	 */
	@Override
	public IncludedTokens resolveIncludedTokens(String includingUniformPath, String includedName) {
		String relativePath = Paths.get(includingUniformPath).resolveSibling(includedName).normalize().toString()
				.replace('\\', '/');
		TokenElementContext file = includableFiles.get(relativePath);
		if (file == null) {
			file = includableFiles.values().stream().filter(candidate -> candidate.uniformPath.equals(includedName)
					|| candidate.uniformPath.endsWith("/" + includedName)).findFirst().orElse(null);
		}
		if (file == null) {
			return IncludedTokens.empty();
		}
		return new IncludedTokens(file.uniformPath, file.getTokens(ECodeViewOption.UNFILTERED));
	}

	/** {@inheritDoc} */
	@Override
	public ELanguage getLanguage() {
		return language;
	}

	/** {@inheritDoc} */
	@Override
	public String getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public List<IFileMetadata> getFileMetadata() {
		return fileMetadata;
	}

	/** Sets the metadata stored beside the file. */
	public void setFileMetadata(List<IFileMetadata> fileMetadata) {
		this.fileMetadata = fileMetadata;
	}

	/** {@inheritDoc} */
	@Override
	public String getTextContent(ETextViewOption view) {
		return text;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws UnsupportedOperationException
	 *             if the file's language has no scanner
	 */
	@Override
	public UnmodifiableList<IToken> getTokens(ECodeViewOption view) {
		if (!tokens.containsKey(view)) {
			List<IToken> viewTokens = switch (view) {
			case UNFILTERED, FILTERED -> ScannerUtils.getTokens(text, language, uniformPath);
			case UNFILTERED_PREPROCESSED -> calculateLocalPreprocessedTokens(getTokens(ECodeViewOption.UNFILTERED));
			case FILTERED_PREPROCESSED -> calculateLocalPreprocessedTokens(getTokens(ECodeViewOption.FILTERED));
			};
			tokens.put(view, new UnmodifiableList<>(viewTokens));
		}
		return tokens.get(view);
	}

	/** {@inheritDoc} */
	@Override
	public ShallowEntity getRootEntity(ECodeViewOption view) throws CheckException {
		DocumentRootShallowEntity root = new DocumentRootShallowEntity(StringUtils.getLastPart(uniformPath, '/'));
		root.setChildren(getAbstractSyntaxTree(view));
		return root;
	}

	/**
	 * Returns the entities parsed from the view's preprocessed tokens. For C++, the FILTERED view lacks the entities
	 * whose tokens all come from the preprocessor (included files and macro expansions).
	 */
	@Override
	public UnmodifiableList<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption view) throws CheckException {
		ECodeViewOption preprocessedView = view.textView == ETextViewOption.FILTERED_CONTENT
				? ECodeViewOption.FILTERED_PREPROCESSED
				: ECodeViewOption.UNFILTERED_PREPROCESSED;
		boolean removePreprocessorTokens = view == ECodeViewOption.FILTERED && language == ELanguage.CPP;
		ECodeViewOption entitiesView = removePreprocessorTokens ? view : preprocessedView;
		if (!entities.containsKey(entitiesView)) {
			try {
				List<ShallowEntity> parsed = ShallowParserFactory.createParser(language)
						.parseTopLevel(getTokens(preprocessedView));
				if (removePreprocessorTokens) {
					CPreprocessor.removePreprocessorTokens(parsed);
				}
				entities.put(entitiesView, new UnmodifiableList<>(parsed));
			} catch (ShallowParserException e) {
				throw new CheckException("Could not parse " + uniformPath + ": " + e.getMessage(), e);
			}
		}
		return entities.get(entitiesView);
	}

	/** {@inheritDoc} */
	@Override
	public ITypeResolution getTypeResolution(ECodeViewOption view) throws CheckException {
		if (!typeResolutions.containsKey(view)) {
			typeResolutions.put(view, TypeTrackerFactory.createTypeTracker(language)
					.createTypeResolution(getAbstractSyntaxTree(view), new Log4jLogger(TokenElementContext.class)));
		}
		return typeResolutions.get(view);
	}
}
