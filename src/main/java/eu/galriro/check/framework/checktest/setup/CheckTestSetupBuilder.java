package eu.galriro.check.framework.checktest.setup;

import com.melnevo.commons.utils.ParameterFileUtils;
import com.melnevo.index.metadata.IFileMetadata;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.index.metadata.abap.AbapFileMetadataReader;

import eu.galriro.check.framework.checktest.CheckTestSubjectFile;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ambiguous_language.AmbiguousLanguageResolutionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.assertj.core.api.Assertions;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ExpectedDataContainer;

/** Builder to create an instance of {@link CheckTestSetup} */
public class CheckTestSetupBuilder {

	/** The extension for the parameters file that might be supplied with the Check test */
	private static final String PARAMETERS_EXTENSION = "parameters";

	/**
	 * The name of the parameter that is used to override the language of a given file. This parameter is not a Check
	 * option.
	 */
	private static final String CHECK_TEST_FILE_LANGUAGE_PARAMETER_NAME = "CheckTest.LanguageMapping";

	/** Prefix for a line comment in a parameters file */
	public static final String PARAMETERS_FILE_LINECOMMENT_PREFIX = "//";

	/** The underlying {@linkplain CheckTestSetup} */
	private final CheckTestSetup setup;

	/**
	 * A {@link PairList} containing language mappings. The key of the mapping is the {@link Pattern} to match the path.
	 * If a path matches the value is the language that should be used
	 */
	private final @NonNull PairList<Pattern, ELanguage> languageMapping;

	/** Created builder with given {@link CheckTestSetup} */
	private CheckTestSetupBuilder(CheckTestSetup checkTestSetup, PairList<Pattern, ELanguage> languageMapping) {
		setup = checkTestSetup;
		this.languageMapping = languageMapping;
	}

	/** Completes the builder and returns the {@linkplain CheckTestSetup} */
	public CheckTestSetup complete() {
		return setup;
	}

	/** Create a {@link CheckTestSetupBuilder} from an {@link ExpectedDataContainer} */
	static CheckTestSetupBuilder fromExpectedDataContainer(ExpectedDataContainer expectedDataContainer,
			CheckInfo checkInfo) {

		Map<String, Object> testOptions;
		try {
			testOptions = loadCheckTestParametersFile(expectedDataContainer, checkInfo);
		} catch (SolmeRioException ex) {
			// AssertJ's fail always throws; the throw below only lets the compiler treat
			// testOptions as definitely assigned.
			Assertions.fail("Exception during test setup", ex);
			throw new RuntimeException(ex);
		}

		// The language mapping is handled differently so that it can be used
		// for all resources, without the Check having to explicitly declare it
		// via an ECheckOption instance.
		PairList<Pattern, ELanguage> languageMapping = new PairList<>();
		if (testOptions.containsKey(CHECK_TEST_FILE_LANGUAGE_PARAMETER_NAME)) {
			// The only value stored under this key is the PairList built by parseLanguageMapping,
			// which makes this unchecked cast hold.
			languageMapping = (PairList<Pattern, ELanguage>) testOptions.get(CHECK_TEST_FILE_LANGUAGE_PARAMETER_NAME);
			// Removed so the check is never initialized with a key that is not one of its options.
			testOptions.remove(CHECK_TEST_FILE_LANGUAGE_PARAMETER_NAME);
		}

		CheckTestSubjectFile primaryFile = CheckTestSubjectFile.fromResource(
				FileSystemUtils.normalizeSeparators(expectedDataContainer.getPrimaryTestResource().getPath()),
				expectedDataContainer.getPrimaryTestResource());
		primaryFile.language = determinePrimaryResourceLanguage(primaryFile.uniformPath,
				primaryFile.unfilteredCodeFileContent, languageMapping, checkInfo);

		// The ABAP metadata decision below keys off this language, so it must be known here.
		CCSMAssert.isNotNull(primaryFile.language, "Can't run test without ELanguage for primary resource");

		// Create CheckTestSubjectFiles for all remaining resources
		List<CheckTestSubjectFile> environmentFiles = determineEnvironmentFiles(expectedDataContainer, languageMapping);

		List<IFileMetadata> fileMetadata = determineFileMetadata(expectedDataContainer, primaryFile.language);

		String expectedFindingsFileContent = expectedDataContainer.getExpectedResource().getContent();

		// Deletions start as an empty mutable list; withDeletionsInPrimaryCodeFile replaces it.
		return new CheckTestSetupBuilder(new CheckTestSetup(checkInfo, primaryFile, testOptions, new ArrayList<>(),
				fileMetadata, environmentFiles, expectedFindingsFileContent), languageMapping);
	}

	/**
	 * Create {@link CheckTestSetupBuilder} with given {@linkplain CheckTestSubjectFile}, {@linkplain CheckInfo} and
	 * expected findings string.
	 */
	static CheckTestSetupBuilder fromSubjectFile(CheckTestSubjectFile primaryResourceFile, CheckInfo checkInfo,
			String expectedFindings) {

		// A language set by the caller is kept; with an empty mapping only the path and the
		// check's supported languages decide.
		if (primaryResourceFile.language == null) {
			primaryResourceFile.language = determinePrimaryResourceLanguage(primaryResourceFile.uniformPath,
					primaryResourceFile.unfilteredCodeFileContent, PairList.emptyPairList(), checkInfo);
		}

		// Mutable maps and lists, so withOptions and withEnvironmentFiles can add to them.
		return new CheckTestSetupBuilder(
				new CheckTestSetup(checkInfo, primaryResourceFile, new HashMap<>(), new ArrayList<>(), new ArrayList<>(),
						new ArrayList<>(), expectedFindings),
				PairList.emptyPairList());
	}

	/**
	 * Determines the {@linkplain IFileMetadata} created for the {@link ExpectedDataContainer} if necessary
	 */
	private static List<IFileMetadata> determineFileMetadata(ExpectedDataContainer expectedDataContainer,
			ELanguage primaryCodeFileLanguage) {
		List<IFileMetadata> fileMetadata = new ArrayList<>();

		if (AbapFileMetadataReader.LANGUAGES_WITH_ABAP_METADATA_FILES.contains(primaryCodeFileLanguage)) {
			fileMetadata.addAll(loadAbapMetadataFiles(expectedDataContainer));
		}
		return fileMetadata;
	}

	/**
	 * Load the ABAP file metadata from the file contained in the {@link ExpectedDataContainer}. If there is no file
	 * present, no files metadata is created.
	 */
	private static Collection<AbapFileMetadata> loadAbapMetadataFiles(ExpectedDataContainer expectedDataContainer) {
		for (Resource resource : expectedDataContainer.getTestResources()) {
			// Only the first .metadata resource is read; any further one is ignored.
			if (resource.hasExtension("metadata")) {
				AbapFileMetadata metadata = AbapFileMetadataReader.parseFileContents(resource.getName(),
						resource.getContentAsRawString(), Assertions::fail);
				return Collections.singletonList(metadata);
			}
		}
		return Collections.emptyList();
	}

	/** Determine the environment files is created from the {@link ExpectedDataContainer} */
	private static List<CheckTestSubjectFile> determineEnvironmentFiles(ExpectedDataContainer expectedDataContainer,
			PairList<Pattern, ELanguage> languageMapping) {
		List<CheckTestSubjectFile> additionalCodeFiles = new ArrayList<>();

		for (Resource resource : expectedDataContainer.getTestResources()) {
			// Every other test resource, including any .parameters or .metadata file, becomes an
			// environment file.
			if (resource.equals(expectedDataContainer.getPrimaryTestResource())) {
				continue;
			}

			String uniformPath = FileSystemUtils.normalizeSeparators(resource.getPath());
			ELanguage language = determineNonPrimaryResourceLanguage(uniformPath, languageMapping);
			CheckTestSubjectFile subjectFile = CheckTestSubjectFile.fromResource(uniformPath, resource);
			subjectFile.language = language;
			additionalCodeFiles.add(subjectFile);
		}
		return additionalCodeFiles;
	}

	/**
	 * Determine the language for the given resource. If a languageMapping is given and the path matches, the mapped
	 * language will be returned. If this is not the case the language is determined by the path of the resource.
	 * 
	 * @param uniformPath
	 *            The {@link CheckTestSubjectFile#uniformPath path} of the resource.
	 * @param languageMapping
	 *            The optional language mapping. As keys patterns (to match the path) are used. If this pattern matches
	 *            the path, the value of the list is returned.
	 * @return The language.
	 */
	private static @NonNull ELanguage determineNonPrimaryResourceLanguage(String uniformPath,
			PairList<Pattern, ELanguage> languageMapping) {
		// The first pattern that matches the whole path wins, so entry order in the mapping
		// matters.
		if (languageMapping != null) {
			for (Pair<Pattern, ELanguage> mappedLanguage : languageMapping) {
				if (mappedLanguage.getFirst().matcher(uniformPath).matches()) {
					return mappedLanguage.getSecond();
				}
			}
		}
		// Without a matching pattern the language comes from the path alone.
		return ELanguage.fromPath(uniformPath);
	}

	/**
	 * Determines the language of the primary resource. First, if the optional <code>languageMapping</code> is given,
	 * it's tried to select the language based on the path (the key is the {@link Pattern pattern} to match the path).
	 * Then, the possible languages are selected based on the resources path. The languages are then intersected with
	 * the languages supported by the check. If more than one languages are now possible, the ambiguity must be resolved
	 * using the {@link AmbiguousLanguageResolutionUtils}. If no language is possible and the check supports multiple
	 * languages, the test fails. If exactly one language is supported by the check, that language is returned. Also, if
	 * only one language is possible at all that language is returned.
	 *
	 * @param resourcePath
	 *            The path
	 * @param unfilteredCodeFileContent
	 *            The content of the resource.
	 * @param languageMapping
	 *            the languageMapping.
	 * @param checkInfo
	 *            The info for the {@link Check} that is run in this test.
	 * @return The determined language.
	 */
	private static ELanguage determinePrimaryResourceLanguage(String resourcePath, String unfilteredCodeFileContent,
			PairList<Pattern, ELanguage> languageMapping, CheckInfo checkInfo) {
		// if language mapping is supplied, test if it matches the file path
		if (languageMapping != null) {
			// A mapped language is returned even if the check does not list it as supported.
			for (Pair<Pattern, ELanguage> mappedLanguage : languageMapping) {
				if (mappedLanguage.getFirst().matcher(resourcePath).matches()) {
					return mappedLanguage.getSecond();
				}
			}
		}

		Set<ELanguage> supportedLanguages = checkInfo.getSupportedLanguages();
		// For example, a path whose extension fits two languages while the check supports only one
		// of them leaves a single match.
		Set<ELanguage> matchingLanguages = CollectionUtils.intersectionSet(ELanguage.getAllLanguagesForPath(resourcePath),
				supportedLanguages);

		if (matchingLanguages.size() > 1) {
			// The resolver receives all supported languages, not just the intersection, plus the
			// content to decide by.
			return AmbiguousLanguageResolutionUtils.getLanguageFromUniformPath(supportedLanguages, resourcePath,
					unfilteredCodeFileContent);
		}
		if (matchingLanguages.isEmpty()) {
			// There is a typical pattern in tests, to give a primary
			// resource without an extension even though the underlying
			// check supports multiple languages. Without a check test
			// resource file, we cannot use the language override method
			// defined above. This situation will be detected here and fail
			// in such case.
			Assertions.assertThat(supportedLanguages.size())
					.withFailMessage(
							"Could not determine language for test file. The file name does not match a known extension and the check supports multiple languages: %s",
							supportedLanguages)
					.isEqualTo(1);
			// With exactly one supported language, it is used whatever the file extension is.
			return supportedLanguages.iterator().next();
		} else {
			// We might have multiple matching extensions, but only one
			// that is supported by the check.
			return matchingLanguages.iterator().next();
		}
	}

	/**
	 * Load parameter file (if it exists), and parse option values from it.
	 * 
	 * @param expectedDataContainer
	 *            The container containing the test resources.
	 * @param check
	 *            The check that is run in the check test.
	 * @return A map mapping option names to their corresponding values.
	 */
	private static Map<String, Object> loadCheckTestParametersFile(ExpectedDataContainer expectedDataContainer,
			CheckInfo check) throws SolmeRioException {
		for (Resource resource : expectedDataContainer.getTestResources()) {
			if (resource.hasExtension(PARAMETERS_EXTENSION)) {
				// Only the first .parameters resource is parsed.
				return parseParameterFile(resource, check);
			}
		}
		// A mutable map, since the caller removes the language mapping key and withOptions adds to
		// it.
		return new HashMap<>();
	}

	/**
	 * Parses the content of the parameters file.
	 * 
	 * @param parameterFile
	 *            The check test parameters file.
	 * @param check
	 *            The run check.
	 * @return Mapping from parameter name to parameter value
	 * @throws SolmeRioException
	 *             for malformed language mapping
	 */
	private static Map<String, Object> parseParameterFile(Resource parameterFile, CheckInfo check)
			throws SolmeRioException {
		if (parameterFile == null) {
			return Collections.emptyMap();
		}
		Map<String, Object> optionValues = new HashMap<>();
		Map<String, ICheckOption<?>> checkOptions = check.getOptions();
		List<String> lines = parameterFile.getLines();
		// Copied so adding the language mapping name does not change the check's own option map.
		Set<String> optionNames = new HashSet<>(checkOptions.keySet());

		// The language mapping is not a check option. Therefore, we include it here as special case.
		optionNames.add(CHECK_TEST_FILE_LANGUAGE_PARAMETER_NAME);

		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// Only lines that begin with the prefix at the first column count as comments.
			if (line.startsWith(PARAMETERS_FILE_LINECOMMENT_PREFIX)) {
				continue;
			}
			Pair<String, String> parameterNameAndValue = ParameterFileUtils.findParameterNameAndValue(line, optionNames);
			if (parameterNameAndValue == null) {
				Assertions
						.fail("Unknown parameter in parameters file: " + parameterFile.getPath() + ":" + i);
				continue;
			}
			if (parameterNameAndValue.getFirst().equals(CHECK_TEST_FILE_LANGUAGE_PARAMETER_NAME)) {
				PairList<Pattern, ELanguage> languageMapping = parseLanguageMapping(parameterNameAndValue.getSecond());
				optionValues.put(CHECK_TEST_FILE_LANGUAGE_PARAMETER_NAME, languageMapping);
				continue;
			}
			// Never null here: the name came from optionNames, whose only non-option entry was
			// handled above.
			ICheckOption<?> checkOption = checkOptions.get(parameterNameAndValue.getFirst());
			optionValues.put(parameterNameAndValue.getFirst(),
					parseCheckOptionValue(checkOption.getType(), parameterNameAndValue.getSecond()));
		}
		return optionValues;
	}

	/**
	 * Parses a language mapping. Its format is: <strong>pattern -> language, pattern -> language</strong>, where each
	 * pattern is an ant pattern matched against the path.
	 */
	private static PairList<Pattern, ELanguage> parseLanguageMapping(String optionValue) throws SolmeRioException {
		PairList<Pattern, ELanguage> result = new PairList<>();

		if (!StringUtils.isEmpty(optionValue)) {
			// split
			String[] parts = optionValue.split(",");
			for (String part : parts) {
				if (!part.contains("->")) {
					CCSMAssert.fail("Malformed pair list! Missing '->' in " + part + ".");
				}

				String[] keyValue = part.split("->", 2);

				result.add(AntPatternUtils.convertPatternSafe(keyValue[0].trim(), false),
						ELanguage.valueOf(keyValue[1].trim()));
			}
		}
		return result;
	}

	/**
	 * Converts a String representation of a parameter to the corresponding Java object, depending on the type expected
	 * by the {@linkplain ECheckOption}/{@linkplain ICheckOption}
	 */
	private static Object parseCheckOptionValue(Class<?> type, String parameterValue) {
		if (type == String.class) {
			return parameterValue;
		}
		if (type == Integer.class) {
			// A non-numeric value throws NumberFormatException and aborts setup.
			return Integer.parseInt(parameterValue);
		}
		if (type == Boolean.class) {
			// Any text other than "true", ignoring case, yields false.
			return Boolean.valueOf(parameterValue);
		}
		if (type == List.class) {
			// Commas split entries unless escaped; the result keeps order and duplicates.
			return StringUtils.splitWithEscapeCharacter(parameterValue, ',');
		}
		if (type == Set.class) {
			List<String> parts = StringUtils.splitWithEscapeCharacter(parameterValue, ',');
			// Duplicates collapse and order is lost.
			return new HashSet<>(parts);
		}
		// Any other option type fails setup here.
		throw new IllegalStateException("Check option type not supported: " + type);
	}

	/** Sets deletions that should be applied to the primary code file when running the Check */
	public CheckTestSetupBuilder withDeletionsInPrimaryCodeFile(List<Deletion> deletions) {
		setup.setPrimaryCodeFileDeletions(deletions);
		return this;
	}

	/** Adds additional Check options for test execution */
	public CheckTestSetupBuilder withOptions(Map<String, Object> checkOptions) {
		// Values given here override those read from the parameters file for the same key.
		setup.testOptions.putAll(checkOptions);
		return this;
	}

	/**
	 * Supply additional files for the test, e.g. the C-Files for Java tests or any additional EABL files for ABAP
	 * tests.
	 */
	public CheckTestSetupBuilder withEnvironmentFiles(List<CheckTestSubjectFile> environmentFiles) {
		for (CheckTestSubjectFile environmentFile : environmentFiles) {
			// An explicitly set language is kept; otherwise the builder's mapping is applied,
			// which is empty for setups built from a subject file.
			if (environmentFile.language == null) {
				environmentFile.language = determineNonPrimaryResourceLanguage(environmentFile.uniformPath,
						languageMapping);
			}
			// Appended after any environment files taken from the container.
			setup.environmentFiles.add(environmentFile);
		}
		return this;
	}
}
