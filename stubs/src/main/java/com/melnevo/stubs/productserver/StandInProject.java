package com.melnevo.stubs.productserver;

import com.melnevo.check.CheckRunner;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * STAND-IN (part of the product-server stand-in, see {@link ProductServerStandIn}): one project of the stand-in,
 * served from a folder. Its files are the project's files, by their paths relative to the folder (uniform paths);
 * findings come from running the analyzer's checks ({@link CheckRunner}) on them. Branches, baselines, impacted
 * tests and test coverage come from the optional data file <code>FOLDER.json</code> beside the folder; without it
 * the project has the single branch <code>main</code>.
 */
class StandInProject {

	/** A line of the analyzer's output: <code>path[:line]: [check name] message</code>. */
	private static final Pattern FINDING_LINE = Pattern.compile("(.+?)(?::(\\d+))?: \\[(.+?)\\] (.*)");

	/** The analyzer that computes the findings. */
	private final CheckRunner analyzer;

	/** The project's folder. */
	private final Path folder;

	/** The project's data from its data file. */
	private final ProjectData data;

	/** The findings added to the false-positive or tolerated list, by finding id. */
	private final Map<String, EFindingBlacklistType> blacklist = new HashMap<>();

	/** The result of the last pre-commit upload, or <code>null</code>. */
	private FindingDelta preCommitResult;

	/** Constructor; reads the data file beside the folder if there is one. */
	StandInProject(CheckRunner analyzer, Path folder) throws IOException {
		this.analyzer = analyzer;
		this.folder = folder.toAbsolutePath().normalize();
		Path dataFile = this.folder.resolveSibling(this.folder.getFileName() + ".json");
		ProjectData projectData = new ProjectData(null, null, null, null, null);
		if (Files.isRegularFile(dataFile)) {
			projectData = JsonUtils.deserializeFromJSON(Files.readString(dataFile), ProjectData.class);
		}
		this.data = projectData;
	}

	/** Returns the project's id, the folder's name. */
	String getId() {
		return folder.getFileName().toString();
	}

	/** Returns the branches. */
	BranchesInfo getBranches() {
		if (data.branches() == null) {
			return new BranchesInfo(List.of("main"), "main");
		}
		return new BranchesInfo(data.branches(), data.defaultBranch());
	}

	/** Returns the baselines. */
	List<BaselineInfo> getBaselines() {
		return orEmpty(data.baselines());
	}

	/** Returns the tests impacted by a change. */
	List<PrioritizableTest> getImpactedTests() {
		return orEmpty(data.impactedTests());
	}

	/** Returns the test coverage of the file, or <code>null</code> if unknown. */
	LineCoverageInfo getTestCoverage(String uniformPath) {
		return data.coverage() == null ? null : data.coverage().get(uniformPath);
	}

	/** Returns the source code of the file, or <code>null</code> if there is no such file. */
	String getSourceCode(String uniformPath) throws IOException {
		Path file = folder.resolve(uniformPath);
		return Files.isRegularFile(file) ? Files.readString(file) : null;
	}

	/** Returns the uniform paths of the project's files. */
	List<String> getUniformPaths() throws IOException {
		try (Stream<Path> files = Files.walk(folder)) {
			return files.filter(Files::isRegularFile).map(file -> toUniformPath(folder, file)).sorted().toList();
		}
	}

	/** Returns the languages of the project's files. */
	Set<ELanguage> getLanguages() throws IOException {
		Set<ELanguage> languages = new TreeSet<>();
		getUniformPaths().forEach(path -> languages.add(ELanguage.fromPath(path)));
		return languages;
	}

	/** Returns the extensions of the project's files. */
	Set<String> getFileExtensions() throws IOException {
		Set<String> extensions = new TreeSet<>();
		for (String path : getUniformPaths()) {
			String extension = FileSystemUtils.getFileExtension(new File(path));
			if (!StringUtils.isEmpty(extension)) {
				extensions.add(extension);
			}
		}
		return extensions;
	}

	/**
	 * Returns the mappings of local paths that end in one of the project's uniform paths: the rest of the local
	 * path is the local prefix.
	 */
	List<ProjectMapping> getProjectMappings(List<String> localPaths) throws IOException {
		Map<String, ProjectMapping> mappings = new LinkedHashMap<>();
		List<String> uniformPaths = getUniformPaths();
		for (String localPath : localPaths) {
			String normalized = localPath.replace('\\', '/');
			uniformPaths.stream().filter(path -> normalized.equals(path) || normalized.endsWith("/" + path))
					.findFirst().map(path -> normalized.substring(0, normalized.length() - path.length()))
					.ifPresent(prefix -> mappings.put(prefix, new ProjectMapping(getId(), prefix, "")));
		}
		return new ArrayList<>(mappings.values());
	}

	/**
	 * Returns the findings of the file or folder (with its subfolders if recursive), leaving out those on the
	 * false-positive or tolerated list, which are counted; none if there is no such file or folder.
	 */
	FindingsWithCount getFindings(String uniformPath, boolean recursive) throws IOException {
		Path target = folder.resolve(uniformPath);
		List<Path> files = Files.exists(target) ? List.of(target) : List.of();
		if (Files.isDirectory(target) && !recursive) {
			try (Stream<Path> children = Files.list(target)) {
				files = children.filter(Files::isRegularFile).toList();
			}
		}
		List<TrackedFinding> findings = new ArrayList<>();
		int tolerated = 0;
		int falsePositives = 0;
		for (TrackedFinding finding : analyze(folder, files)) {
			EFindingBlacklistType type = blacklist.get(finding.getId());
			if (type == EFindingBlacklistType.TOLERATED) {
				tolerated++;
			} else if (type == EFindingBlacklistType.FALSE_POSITIVE) {
				falsePositives++;
			} else {
				findings.add(finding);
			}
		}
		return new FindingsWithCount(findings, findings.size(), tolerated, falsePositives);
	}

	/** Adds the findings to the false-positive list, or to the tolerated list (the type <code>null</code> of old clients means false positive). */
	void blacklist(List<String> findingIds, EFindingBlacklistType type) {
		findingIds.forEach(id -> blacklist.put(id, type == null ? EFindingBlacklistType.FALSE_POSITIVE : type));
	}

	/**
	 * Analyzes the uploaded content as if it replaced the project's files, and keeps the findings that it adds and
	 * removes as the pre-commit result.
	 */
	void uploadPreCommitData(PreCommitUploadData upload) throws IOException {
		Path copy = Files.createTempDirectory("pre-commit");
		try {
			List<Path> uploadedFiles = new ArrayList<>();
			for (Map.Entry<String, String> entry : upload.getUploadedContent().entrySet()) {
				Path file = copy.resolve(entry.getKey());
				Files.createDirectories(file.getParent());
				uploadedFiles.add(Files.writeString(file, entry.getValue(), StandardCharsets.UTF_8));
			}
			List<Path> oldFiles = new ArrayList<>();
			Stream.concat(upload.getUploadedContent().keySet().stream(), upload.getDeletedUniformPaths().stream())
					.map(folder::resolve).filter(Files::isRegularFile).forEach(oldFiles::add);
			List<TrackedFinding> before = analyze(folder, oldFiles);
			List<TrackedFinding> after = analyze(copy, uploadedFiles);
			preCommitResult = new FindingDelta(subtract(after, before), subtract(before, after));
		} finally {
			try (Stream<Path> paths = Files.walk(copy)) {
				for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
					Files.delete(path);
				}
			}
		}
	}

	/** Returns the result of the last pre-commit upload, or <code>null</code> if there was none. */
	FindingDelta getPreCommitResult() {
		return preCommitResult;
	}

	/** Returns the findings that have no finding of the same file, check and message among the others. */
	private static List<TrackedFinding> subtract(List<TrackedFinding> findings, List<TrackedFinding> others) {
		return findings.stream().filter(finding -> others.stream().noneMatch(other -> other.getUniformPath()
				.equals(finding.getUniformPath()) && other.getCheckName().equals(finding.getCheckName())
				&& other.getMessage().equals(finding.getMessage()))).toList();
	}

	/** Runs the analyzer on the files (or folders) below the root and returns its findings. */
	private List<TrackedFinding> analyze(Path root, List<Path> files) throws IOException {
		List<TrackedFinding> findings = new ArrayList<>();
		if (files.isEmpty()) {
			return findings;
		}
		for (String line : analyzer.analyze(files)) {
			Matcher matcher = FINDING_LINE.matcher(line);
			if (!matcher.matches()) {
				continue;
			}
			String uniformPath = toUniformPath(root, Path.of(matcher.group(1)));
			int lineNumber = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
			String id = UUID.nameUUIDFromBytes(String.join("|", uniformPath, matcher.group(3), matcher.group(4),
					String.valueOf(lineNumber)).getBytes(StandardCharsets.UTF_8)).toString();
			findings.add(new TrackedFinding(id, matcher.group(3), matcher.group(4), uniformPath, lineNumber, lineNumber));
		}
		return findings;
	}

	/** Returns the path of the file relative to the root, with forward slashes. */
	private static String toUniformPath(Path root, Path file) {
		return root.relativize(file.toAbsolutePath().normalize()).toString().replace('\\', '/');
	}

	/** Returns the list, or an empty one for <code>null</code>. */
	private static <T> List<T> orEmpty(List<T> list) {
		return list == null ? List.of() : list;
	}

	/**
	 * The content of a project's data file.
	 *
	 * @param branches the branches, or <code>null</code> for the single branch <code>main</code>
	 * @param defaultBranch the default branch
	 * @param baselines the baselines
	 * @param impactedTests the tests impacted by a change, in the order in which they should run
	 * @param coverage the test coverage by uniform path
	 */
	record ProjectData(List<String> branches, String defaultBranch, List<BaselineInfo> baselines,
			List<PrioritizableTest> impactedTests, Map<String, LineCoverageInfo> coverage) {
	}
}
