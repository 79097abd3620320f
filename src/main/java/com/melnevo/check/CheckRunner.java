package com.melnevo.check;

import com.google.common.collect.Multimap;
import com.melnevo.index.metadata.abap.AbapFileMetadataReader;

import eu.galriro.check.framework.core.CheckContext;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.GlobalPhaseResults;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.SimulinkElementContext;
import eu.galriro.check.framework.core.phase.TokenElementContext;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ambiguous_language.AmbiguousLanguageResolutionUtils;
import eu.galriro.check.java.JavaInheritanceImplementationHierarchyExtractorPhase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;

/**
 * The analyzer's start. It runs every registered check of a file's language on the files and folders given on
 * the command line and prints each finding as <code>path:line: [check name] message</code>. The global extraction
 * phases the checks need run over all files first. Check options come from an optional check-options TSV file
 * (<code>--options FILE</code>), enablements from an optional check-mappings TSV file (<code>--mappings FILE</code>);
 * a check whose enablement is <code>OFF</code> (or ignored) does not run. Files whose language no running check
 * supports are skipped; files that cannot be read or scanned are reported on standard error and skipped.
 */
public class CheckRunner {

	/** The command line usage. */
	private static final String USAGE = "Usage: CheckRunner [--options CHECK_OPTIONS_TSV] [--mappings CHECK_MAPPINGS_TSV] FILE_OR_FOLDER...";

	/** The checks that run. */
	private final List<CheckInfo> checks;

	/** The configured option values by option name, by check id. */
	private final Map<String, Map<String, Object>> optionValues = new HashMap<>();

	/** Creates the runner, registering the checks and reading the optional TSV files. */
	public CheckRunner(@Nullable Path checkOptionsFile, @Nullable Path checkMappingsFile) throws IOException {
		new BundleContext();
		List<CheckInfo> allChecks = CheckRegistry.getInstance().getChecksInfos();
		Map<String, CheckMapping> mappings = Map.of();
		if (checkMappingsFile != null) {
			mappings = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(checkMappingsFile);
		}
		checks = new ArrayList<>();
		for (CheckInfo check : allChecks) {
			CheckMapping mapping = mappings.get(check.getId());
			EFindingEnablement enablement = mapping != null ? mapping.getEffectiveDefaultEnablement()
					: check.getDefaultEnablement();
			if (enablement != null && enablement != EFindingEnablement.OFF) {
				checks.add(check);
			}
		}
		if (checkOptionsFile != null) {
			readOptions(checkOptionsFile, allChecks);
		}
	}

	/** Reads the option values of the given checks from the check-options TSV file. */
	private void readOptions(Path checkOptionsFile, List<CheckInfo> allChecks) {
		Map<String, CheckInfo> checksById = allChecks.stream()
				.collect(Collectors.toMap(CheckInfo::getId, check -> check, (first, second) -> first));
		Multimap<String, ToolCheckOption> options = CheckMappingAndCheckOptionTSVUtils
				.readCheckOptionsFromTsvByFullID(Resource.fromFile(checkOptionsFile));
		for (ToolCheckOption option : options.values()) {
			CheckInfo check = checksById.get(option.checkId);
			if (check == null || !check.getOptions().containsKey(option.optionId)) {
				throw new IllegalArgumentException(checkOptionsFile + ": unknown check \"" + option.checkId
						+ "\" or option \"" + option.optionId + "\"");
			}
			if (option.getDefaultValue() != null) {
				optionValues.computeIfAbsent(option.checkId, id -> new HashMap<>()).put(option.optionId,
						parseValue(check.getOptions().get(option.optionId), option));
			}
		}
	}

	/** Converts the option's value from the TSV file to a value of the check option's type. */
	private static Object parseValue(ICheckOption<?> checkOption, ToolCheckOption option) {
		String value = option.getDefaultValue();
		Class<?> type = checkOption.getType();
		if (type == String.class) {
			return value;
		}
		if (type == Integer.class) {
			return Integer.valueOf(value);
		}
		if (type == Boolean.class) {
			return Boolean.valueOf(value);
		}
		if (Collection.class.isAssignableFrom(type)) {
			List<String> entries = StringUtils.splitWithEscapeCharacter(value, ',');
			if (option.type == EToolCheckOptionType.MULTILINE_STRING) {
				entries = StringUtils.splitLinesAsList(value);
			}
			if (type.isAssignableFrom(HashSet.class)) {
				return new HashSet<>(entries);
			}
			return new ArrayList<>(entries);
		}
		throw new IllegalArgumentException("Options of type " + type.getSimpleName() + " cannot be set from a TSV file");
	}

	/** Analyzes the given files and the files in the given folders and returns the findings, one line each. */
	public List<String> analyze(List<Path> paths) throws IOException {
		List<TokenElementContext> files = new ArrayList<>();
		Set<Path> takenFiles = new HashSet<>();
		for (Path path : paths) {
			if (!Files.exists(path)) {
				reportProblem(path + ": no such file or folder");
				continue;
			}
			try (Stream<Path> walk = Files.walk(path)) {
				for (Path file : walk.filter(Files::isRegularFile).sorted().toList()) {
					if (!takenFiles.add(file.toAbsolutePath().normalize())) {
						continue;
					}
					TokenElementContext context = createContext(file);
					if (context != null) {
						files.add(context);
					}
				}
			}
		}
		files.forEach(file -> file.setIncludableFiles(files));
		GlobalPhaseResults phaseResults = new GlobalPhaseResults();
		Set<Class<? extends IGlobalExtractionPhase<?, ?>>> phases = new HashSet<>();
		checks.forEach(check -> phases.addAll(check.getRequiredPhases()));
		// the Java class hierarchy is extracted for all Java files, though no check asks for it yet
		phases.add(JavaInheritanceImplementationHierarchyExtractorPhase.class);
		for (Class<? extends IGlobalExtractionPhase<?, ?>> phase : phases) {
			try {
				phaseResults.run(phase, files);
			} catch (CheckException | RuntimeException e) {
				reportProblem("phase " + phase.getSimpleName() + " failed: " + e);
			}
		}
		List<String> findings = new ArrayList<>();
		for (TokenElementContext file : files) {
			findings.addAll(runChecks(file, phaseResults));
		}
		return findings;
	}

	/**
	 * Returns the file's language: the one its extension names, or, where the extension fits several languages
	 * (<code>.h</code>, <code>.m</code>), the one its content shows.
	 */
	private static ELanguage resolveLanguage(Path file, String uniformPath) throws IOException {
		if (ELanguage.getAllLanguagesForPath(uniformPath).size() < 2) {
			return ELanguage.fromPath(uniformPath);
		}
		return AmbiguousLanguageResolutionUtils.getLanguageFromUniformPath(EnumSet.allOf(ELanguage.class),
				uniformPath, Files.readString(file));
	}

	/** Returns the context of the file, or <code>null</code> if it is skipped. */
	private @Nullable TokenElementContext createContext(Path file) {
		String uniformPath = file.toString().replace('\\', '/');
		try {
			ELanguage language = resolveLanguage(file, uniformPath);
			if (checks.stream().noneMatch(check -> check.getSupportedLanguages().contains(language))) {
				return null;
			}
			if (language == ELanguage.SIMULINK) {
				return new SimulinkElementContext(uniformPath, Files.readAllBytes(file));
			}
			TokenElementContext context = new TokenElementContext(uniformPath, language, Files.readString(file));
			Path metadataFile = Path.of(file + AbapFileMetadataReader.METADATA_FILE_EXTENSION);
			if (AbapFileMetadataReader.LANGUAGES_WITH_ABAP_METADATA_FILES.contains(language)
					&& Files.isRegularFile(metadataFile)) {
				context.setFileMetadata(List.of(AbapFileMetadataReader.parseFileContents(metadataFile.toString(),
						Files.readString(metadataFile), CheckRunner::reportProblem)));
			}
			context.getTokens(ECodeViewOption.UNFILTERED);
			return context;
		} catch (IOException | UnsupportedOperationException | SimulinkModelBuildingException e) {
			reportProblem(uniformPath + ": skipped: " + e.getMessage());
			return null;
		}
	}

	/** Runs the checks of the file's language on the file and returns its findings, ordered by line. */
	private List<String> runChecks(TokenElementContext file, GlobalPhaseResults phaseResults) {
		List<Finding> findings = new ArrayList<>();
		for (CheckInfo check : checks) {
			if (!check.getSupportedLanguages().contains(file.getLanguage())) {
				continue;
			}
			CheckContext context = new CheckContext(file, phaseResults);
			try {
				CheckInstance instance = new CheckInstance(check);
				for (Map.Entry<String, Object> option : optionValues.getOrDefault(check.getId(), Map.of())
						.entrySet()) {
					instance.setOption(option.getKey(), option.getValue());
				}
				instance.initializeAndSetContext(context);
				instance.execute();
			} catch (CheckException | RuntimeException e) {
				// a check that reads the model has nothing to check in a data dictionary file, which holds none
				if (!(e instanceof CheckException && file.getSimulinkDataDictionaryForDictionaryFile().isPresent())) {
					reportProblem(file.getUniformPath() + ": check " + check.getName() + " failed: " + e);
				}
			}
			context.getFindings().forEach(finding -> findings.add(new Finding(check, finding)));
		}
		return findings.stream().sorted(Comparator.comparingInt(Finding::line).thenComparing(Finding::checkName))
				.map(Finding::toString).toList();
	}

	/** Reports a problem on standard error. */
	private static void reportProblem(String problem) {
		System.err.println(problem);
	}

	/** Runs the analyzer on the command line's files and folders and prints the findings. */
	public static void main(String[] args) throws IOException {
		Path checkOptionsFile = null;
		Path checkMappingsFile = null;
		List<Path> paths = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			boolean isOption = args[i].equals("--options") || args[i].equals("--mappings");
			if (isOption && i + 1 == args.length) {
				paths.clear();
				break;
			}
			if (args[i].equals("--options")) {
				checkOptionsFile = Path.of(args[++i]);
			} else if (args[i].equals("--mappings")) {
				checkMappingsFile = Path.of(args[++i]);
			} else {
				paths.add(Path.of(args[i]));
			}
		}
		if (paths.isEmpty()) {
			System.err.println(USAGE);
			System.exit(2);
		}
		new CheckRunner(checkOptionsFile, checkMappingsFile).analyze(paths).forEach(System.out::println);
	}

	/** A finding of a check, with the line it starts on (0 for findings concerning the whole file). */
	private record Finding(String checkName, DetachedFinding finding, int line) {

		/** Creates the finding of the given check. */
		Finding(CheckInfo check, DetachedFinding finding) {
			this(check.getName(), finding,
					finding.getLocation() instanceof TextRegionLocation region ? region.getRawStartLine() : 0);
		}

		/**
		 * Returns <code>path:line: [check name] message</code> (without line for a whole-file finding; with the qualified
		 * name instead of the line for a part of a model).
		 */
		@Override
		public String toString() {
			String position = finding.getLocation() instanceof QualifiedNameLocation ? finding.getLocation().toString()
					: finding.getLocation().getUniformPath();
			if (line > 0) {
				position += ":" + line;
			}
			return position + ": [" + checkName + "] " + finding.getMessage();
		}
	}
}
