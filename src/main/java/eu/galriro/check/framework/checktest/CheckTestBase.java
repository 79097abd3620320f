package eu.galriro.check.framework.checktest;

import eu.galriro.check.framework.checktest.setup.CheckTestSetup;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.util.SimulinkCheckUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.assertj.core.api.Assertions;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.ClassPathUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ExpectedDataContainer;
import org.solmerio.lib.commons.test.ExpectedResourceSource;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.params.ParameterizedTest;

/**
 * Base class for tests based on the check-tests format. Allows to create individual tests based on the test data file.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class CheckTestBase {

	/**
	 * Optional class inside the classpath from which the check implementations are loaded.
	 */
	private final @Nullable Class<? extends CheckImplementationBase> markerClass;

	/**
	 * All found {@link CheckInfo}s, indexed by the simple class name of their underlying class implementation.
	 * <p>
	 * Initialization is postponed until the {@link CheckRegistry} has loaded the checks.
	 */
	private Map<String, CheckInfo> checkInfoBySimpleClassName;

	/**
	 * Constructor used by default.
	 * 
	 * @param markerClass
	 *            class inside the classpath to determine where the check files are located.
	 */
	protected CheckTestBase(
			@Nullable Class<? extends CheckImplementationBase> markerClass) {
		this.markerClass = markerClass;
	}

	/** Loads the checks and builds the check info map. */
	@BeforeAll
	void setUp() throws IOException {

		// Without a marker class, only checks already registered in the CheckRegistry are tested.
		if (markerClass != null) {
			loadChecksFromMarkerClass(markerClass);
		}

		// Built only after loading so checks loaded from the marker class are included.
		checkInfoBySimpleClassName = buildCheckInfoMap();
	}

	/** Loads all check implementations from the given class' directory or jar. */
	private static void loadChecksFromMarkerClass(Class<?> markerClass)
			throws IOException {
		String classPath = ClassPathUtils.createClassPath(null /* env */, markerClass);
		// The class path of the marker class is either a jar or a class directory, and each needs
		// a different registry call.
		if (StringUtils.endsWithOneOf(classPath, ".jar")) {
			CheckRegistry.getInstance().loadChecksFromJar(new File(classPath));
		} else {
			CheckRegistry.getInstance()
					.registerChecksFromClasspathDirectory(new File(classPath));
		}
	}

	/** This method is called for each single expected data container. */
	@ParameterizedTest(name = "{0}")
	@ExpectedResourceSource
	void test(ExpectedDataContainer expectedDataContainer) throws CheckException {
		Resource expectedFile = expectedDataContainer.getExpectedResource();

		String checkSimpleName = determineCheckNameFromPath(expectedFile);

		CheckInfo checkInfo = checkInfoBySimpleClassName.get(checkSimpleName);

		// The name came from determineCheckNameFromPath, which only returns keys of this map.
		CCSMAssert.isNotNull(checkInfo, "Did not find Check with name " + checkSimpleName);

		CheckTestSetup testSetup = CheckTestSetup
				.fromExpectedDataContainer(expectedDataContainer, checkInfo).complete();

		runCheckAndAssertFindings(testSetup);

		// The description is checked only after the findings assertion has passed.
		Assertions.assertThat(checkInfoBySimpleClassName.get(checkSimpleName).getDescription())
				.as("No description file for check %s", checkSimpleName).isNotEmpty();
	}

	/** Ensures that all code blocks in the check descriptions have a language defined. */
	@Test
	void testCheckDescriptionCodeBlocksForLanguageDefined() {
		List<String> checksWithoutLanguageInCodeBlocks = new ArrayList<>();

		Set<String> checkSimpleNames = checkInfoBySimpleClassName.keySet();
		for (String checkSimpleName : checkSimpleNames) {

			// Checks supporting ABAP CDS are excluded from the code block language check.
			if (checkInfoBySimpleClassName.get(checkSimpleName).getSupportedLanguages()
					.contains(ELanguage.ABAP_CDS)) {
				continue;
			}

			String checkDescription = checkInfoBySimpleClassName.get(checkSimpleName)
					.getDescription();
			boolean languageDefinedForCodeBlocks = MarkupUtils
					.languageDefinedForAllCodeBlocks(checkDescription);

			if (!languageDefinedForCodeBlocks) {
				checksWithoutLanguageInCodeBlocks.add(checkSimpleName);
			}
		}

		Assertions.assertThat(checksWithoutLanguageInCodeBlocks).as(
				"There is no language defined for the code blocks of the following check description files: "
						+ checksWithoutLanguageInCodeBlocks
						+ ". Please define a language for the code blocks to ensure proper rendering. \n"
						+ "Available languages: Our UI uses the \"remarkable\" markdown renderer which "
						+ " uses \"highlight.js\" for code rendering."
						+ "\n https://highlightjs.org/static/demo/ lists the available languages.")
				.isEmpty();
	}

	/**
	 * Determines a check's name from the file path, one of whose folder names is expected to be the check's simple
	 * name.
	 */
	private String determineCheckNameFromPath(Resource expectedFile)
			throws CheckException {
		String[] segments = FileSystemUtils.getPathSegments(expectedFile.getPath());
		// exclude file name
		for (int i = segments.length - 2; i >= 0; i--) {
			if (checkInfoBySimpleClassName.containsKey(segments[i])) {
				return segments[i];
			}
		}

		throw new CheckException(
				"Could not determine check name from path " + expectedFile.getPath()
						+ ". One folder name in the path must be equal to the check's simple class name."
						+ " Also make sure that the check is registered in the check-mappings.tsv file.");
	}

	/** Builds the initial check info map */
	public static Map<String, CheckInfo> buildCheckInfoMap() {
		Map<String, CheckInfo> checkInfoBySimpleClassName = new HashMap<>();
		for (CheckInfo checkInfo : CheckRegistry.getInstance().getChecksInfos()) {
			// Checks with equal simple class names overwrite each other; the last one returned by
			// the registry wins.
			checkInfoBySimpleClassName.put(checkInfo.getSimpleClassName(), checkInfo);
		}
		return checkInfoBySimpleClassName;
	}

	/** Runs the check and asserts expected findings. */
	protected void runCheckAndAssertFindings(CheckTestSetup setup) throws CheckException {
		runCheckWithMockupContextAndAssertFindings(setup);
	}

	/** Run the requested check */
	private static void runCheckWithMockupContextAndAssertFindings(
			CheckTestSetup setup) throws CheckException {
		CheckInfo checkInfo = setup.checkInfo;

		TestCheckContext context = generateMockupCheckContext(setup);
		for (Class<? extends IGlobalExtractionPhase<?, ?>> phase : checkInfo
				.getRequiredPhases()) {
			// A fresh list per phase: the environment files plus the primary file, which is always
			// extracted last.
			List<CheckTestSubjectFile> filesToLoad = new ArrayList<>(
					setup.environmentFiles);
			filesToLoad.add(setup.primaryCodeFile);

			preloadPhase(phase, filesToLoad, context);
		}

		runCheckWithMockupContextAndAssertFindings(
				setup.checkInfo.getSimpleClassName(), setup.expectedFindingsFileContent,
				setup.testOptions, context);
	}

	/** Generates a {@link TestCheckContext} for the request setup. */
	private static TestCheckContext generateMockupCheckContext(CheckTestSetup setup) {
		TestCheckContext context = new TestCheckContext(setup.checkInfo,
				setup.primaryCodeFile.uniformPath);
		ELanguage language = setup.primaryCodeFile.language;

		// Simulink models are parsed from the binary content and the text content is left empty.
		// File metadata is not set on this path.
		if (language == ELanguage.SIMULINK) {
			context.reset(setup.primaryCodeFile.uniformPath, "", language);

			byte[] bytes = setup.primaryCodeFile.binaryContent;
			String uniformPath = context.getUniformPath();
			try {
				context.setSimulinkModel(
						SimulinkCheckUtils.parseModelFromByteArrayWithoutRelatedModels(
								uniformPath, bytes));
			} catch (IOException | SimulinkModelBuildingException e) {
				CCSMAssert.fail("Could not parse model " + uniformPath + ": "
						+ e.getMessage(), e);
			}
			return context;
		}

		context.reset(setup.primaryCodeFile.uniformPath,
				setup.primaryCodeFile.unfilteredCodeFileContent, language);
		context.setFileMetadata(setup.fileMetadata);
		return context;
	}

	/** Executes a phase and stores the result in the context. */
	private static void preloadPhase(
			Class<? extends IGlobalExtractionPhase<?, ?>> phase,
			List<CheckTestSubjectFile> files, TestCheckContext context)
			throws CheckException {
		IGlobalExtractionPhase<?, ?> phaseInstance;
		try {
			// Each phase class needs a public no-argument constructor.
			phaseInstance = phase.getConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException
				| NoSuchMethodException | SecurityException e) {
			throw new CheckException("Could not initialize phase " + phase, e);
		}

		Map<String, List<IExtractedValue<?>>> result = new HashMap<>();
		for (CheckTestSubjectFile resource : files) {
			// A new element context per file, so each extraction sees only its own file.
			TestTokenElementContext phaseContext = new TestTokenElementContext();
			phaseContext.reset(resource, resource.language);

			List<IExtractedValue<?>> values = phaseInstance.extract(phaseContext);
			for (IExtractedValue<?> value : values) {
				// Results are stored under the extracting file's path, so a value for another path
				// would be filed under the wrong key.
				CCSMAssert.isTrue(value.getUniformPath().equals(phaseContext.getUniformPath()),
						() -> "Expected that IExtractedValue of phase " + phase.getSimpleName()
						+ " has current UniformPath (" + phaseContext.getUniformPath() + "). Was "
								+ value.getUniformPath() + " instead.");
			}

			// Files with the same uniform path overwrite each other's results.
			result.put(phaseContext.getUniformPath(), values);
		}

		context.addPhaseResult(phase, result);

		if (phaseInstance.needsAccessByValue()) {
			// Inverted index across all files: each extracted value maps to the values from every
			// file that produced it.
			Map<String, List<IExtractedValue<?>>> byValue = result.values().stream()
					.flatMap(Collection::stream)
					.collect(Collectors.groupingBy(IExtractedValue::getValue));
			context.addInvertedPhaseResult(phase, byValue);
		}
	}

	/**
	 * Run the requested check, against the given {@link TestCheckContext}. If the context is already pre-loaded with some
	 * phases, it will redirect the requests to these phase results.
	 */
	private static void runCheckWithMockupContextAndAssertFindings(
			String checkSimpleName, String expectedFindingsString,
			Map<String, Object> testOptions, TestCheckContext context)
			throws CheckException {
		Assertions.assertThat(context.getCheckInfo())
				.as("No check with simple class name " + checkSimpleName + " found!")
				.isNotNull();

		CheckInstance instance = new CheckInstance(context.getCheckInfo());

		// Options must be set before initialization, which happens next.
		for (Map.Entry<String, Object> option : testOptions.entrySet()) {
			instance.setOption(option.getKey(), option.getValue());
		}

		instance.initializeAndSetContext(context);
		instance.execute();

		// Both sides are sorted line by line, so finding order does not matter, but duplicates and
		// line counts still do.
		String actualFindings = sortFindings(context.getFindingsString());
		String expectedFindings = sortFindings(expectedFindingsString);

		Assertions.assertThat(actualFindings)
				.as("Unexpected check result for " + context.getUniformPath())
				.isEqualTo(expectedFindings);
	}

	/** Sorts the findings, as specified by {@link CollectionUtils#sort(Collection)} */
	public static String sortFindings(String findingsText) {
		// Line separators are normalized first so that "b\r\na" and "b\na" both become "a", "b"
		// joined by the platform separator.
		return StringUtils.concat(CollectionUtils.sort(StringUtils
				.splitLinesAsList(StringUtils.normalizeLineSeparatorsPlatformSpecific(
						findingsText))),
				StringUtils.LINE_SEPARATOR);
	}

}
