/*
 * Integrates uploaded external analysis reports into the parsed report index for the scheduling
 * commit, then records a processing status entry for that commit. The reports that were added or
 * changed in the content delta are parsed in batches: each report's partition and format is
 * gathered, its import infos are post-processed and tagged with its partition, and the results are
 * written to the parsed report index. Once all batches finish, reports are removed according to
 * each partition's deletion behaviour. The partition sets filled during parsing are shared across
 * batches, and deletion depends on them. A parse failure in one report adds a FAILED step and
 * skips that report. Any other failure adds a FAILED step and is rethrown.
 */
package com.melnevo.index.report;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.external.input.SimulinkFindingLocationAdjuster;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.report.ParsedReportIndex.ParsedReport;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.resource.GeneralReportContentIndex;
import com.melnevo.index.resource.ReportContentIndexBase.ReportContent;
import com.melnevo.index.resource.ReportPartitionOriginIndex;
import com.melnevo.index.resource.ReportPartitionOriginIndex.EReportDeletionBehavior;
import com.melnevo.index.resource.ReportPartitionOriginIndex.ReportPartitionOrigin;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Analysis step that parses added or changed reports into the {@link ParsedReportIndex}, removes deleted reports from
 * it and records the processing status.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class AnalysisReportIntegrator extends AnalysisReportIntegratorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Name of the implicit partition that uploads without a partition get assigned to.
	 */
	public static final String DEFAULT_PARTITION = "external-data-imported-from-repository";

	/**
	 * Step parameter key for disabling the plausibility check for path mapping.
	 */
	public static final String DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING = "disable-plausibility-check";

	/** All reports contained in the project. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private GeneralReportContentIndex reportContentIndex;

	/**
	 * Supplies the origin of each partition, and so its deletion behaviour, when reports are
	 * removed.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ReportPartitionOriginIndex reportPartitionOriginIndex;

	/** Reports that were added, changed or deleted since the last integration. */
	@DeltaSource(GeneralReportContentIndex.class)
	private KeyDelta reportContentDelta;

	/**
	 * Written with newly parsed reports and with removals, and read to list the reports already
	 * stored for a partition.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ParsedReportIndex parsedReportIndex;

	/**
	 * Passed to the Simulink location adjuster so that qualified-name finding locations can be
	 * resolved.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/**
	 * Holds one status per commit, and each reportStatus call appends a processing step to it.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	/**
	 * Forwarded to parser creation for every report in this run.
	 */
	@StepParameter(DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING)
	private boolean disablePlausibilityCheckForPathMapping;

	/**
	 * Partitions that had at least one report parsed without exception in this run. The set is
	 * filled by batches that may run concurrently, so it is synchronized. It drives the deletion
	 * rules in removeDeletedReports.
	 */
	private final Set<String> updatedPartitions = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Partitions of every added or changed report, including reports that later fail to parse, so
	 * the status lists them too.
	 */
	private final Set<String> allReportPartitions = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Formats of every added or changed report, listed in the status step message.
	 */
	private final Set<EReportFormat> allReportFormats = Collections.synchronizedSet(EnumSet.noneOf(EReportFormat.class));


	@Override
	public void executeReportIntegration() throws StorageException, ExecutionException {
		// Deleted keys are not parsed here; they are handled by removeDeletedReports through the
		// same delta.
		List<String> changedPaths = reportContentDelta.getAddedOrChangedKeysAsStrings();

		// One cache is built for the whole run and shared by every batch.
		TokenElementIndexCache tokenElementIndexCache = new TokenElementIndexCache(tokenElementIndex,
				Collections.emptyList());

		try {
			// Concurrent because batches may write to it at the same time; each successfully
			// stored report path is put into it once.
			var parsedReportNames = new ConcurrentHashMap<String, Object>();
			executeInParallelBatches(changedPaths, batch -> {
				processReportsForPaths(tokenElementIndexCache, batch, parsedReportNames);
			}, 1);
			// Runs only after every batch has finished, because the deletion rules read
			// updatedPartitions and the parsed index as the batches left them.
			removeDeletedReports();

			// A null error yields a successful QUEUED step that lists all partitions and formats
			// seen.
			reportStatus(null, allReportPartitions, allReportFormats, getSchedulingCommit(), statusIndex);

		} catch (Throwable t) {
			// On failure the step is FAILED with the error message, and the error is still
			// rethrown. Batches still running after a failed one may add to the sets, so their monitors are held.
			synchronized (allReportPartitions) {
				synchronized (allReportFormats) {
					reportStatus(t, allReportPartitions, allReportFormats, getSchedulingCommit(), statusIndex);
				}
			}
			// The original throwable is rethrown after its status is recorded, so the caller still
			// sees the failure.
			throw t;
		}

	}

	private void processReportsForPaths(TokenElementIndexCache tokenElementIndexCache, List<String> changedPaths,
									ConcurrentHashMap<String, Object> parsedReportNames) throws StorageException {
		// Parse failures are handled inside, so this returns only the reports that parsed.
		PairList<String, ParsedReport> parsedReports = parseReportContents(tokenElementIndexCache, changedPaths);

		// An empty result skips the index write entirely.
		if (!parsedReports.isEmpty()) {
			parsedReportIndex.setReports(parsedReports);
			parsedReports.forEach((uniformPath, parsedReport) -> {
				// Record the path of each successfully parsed report
				parsedReportNames.putIfAbsent(uniformPath, new Object());
			});
		}
	}

	@NonNull
	private PairList<String, ParsedReport> parseReportContents(TokenElementIndexCache tokenElementIndexCache,
															   List<String> changedPaths) throws StorageException {
		// The contents are read by position below, so this relies on one content per path, in the
		// same order as changedPaths.
		List<ReportContent> contents = reportContentIndex.getReportContents(changedPaths);
		for (ReportContent content : contents) {
			// Partitions and formats are recorded before parsing, so a report that then fails
			// still appears in the status.
			allReportPartitions.add(content.getPartitionOrElse(DEFAULT_PARTITION));
			allReportFormats.add(content.format);
		}

		PairList<String, ParsedReport> parsedReports = new PairList<>();
		// Pairs changedPaths.get(i) with contents.get(i); a size mismatch would throw
		// IndexOutOfBoundsException.
		for (int i = 0; i < changedPaths.size(); i++) {
			String reportPath = changedPaths.get(i);
			ReportContent reportContent = contents.get(i);
			try {
				Optional<ExternalAnalysisImportInfos> optionalImportInfos = parseReport(reportPath, reportContent,
						tokenElementIndexCache, disablePlausibilityCheckForPathMapping);
				optionalImportInfos.ifPresent(importInfos -> parsedReports.add(reportPath,
						new ParsedReport(importInfos, reportContent.connectorId)));
			} catch (ReportParserException e) {
				// Other batches may still add to the shared sets, so copies are taken while each
				// set's monitor is held, and the status is written from the copies.
				Set<String> partitionsSnapshot;
				synchronized (allReportPartitions) {
					partitionsSnapshot = new HashSet<>(allReportPartitions);
				}
				Set<EReportFormat> formatsSnapshot = EnumSet.noneOf(EReportFormat.class);
				synchronized (allReportFormats) {
					formatsSnapshot.addAll(allReportFormats);
				}
				reportStatus(e, partitionsSnapshot, formatsSnapshot, getSchedulingCommit(), statusIndex);
				// The failure is not rethrown, so the remaining reports in the batch are still
				// parsed and stored.
				LOGGER.atError().withThrowable(e).log("Failed to parse report '{}'. Skipping this report.", reportPath);
			}
		}
		return parsedReports;
	}

	private void removeDeletedReports() throws StorageException {
		// Maps each partition name to its origin; partitions missing here take the
		// unknown-partition path below.
		Map<String, ReportPartitionOrigin> allReportPartitionOrigins = reportPartitionOriginIndex.loadAllPartitionOrigins();

		Set<String> reportsToDelete = new HashSet<>();

		// Updated partitions for which no partition origin is known
		HashSet<String> unknownPartitions = CollectionUtils.differenceSet(updatedPartitions,
				allReportPartitionOrigins.keySet());

		// Unknown partitions get the remove-all-deleted behaviour and are always matched by
		// membership, never by the single-partition shortcut.
		if (!unknownPartitions.isEmpty()) {
			reportsToDelete.addAll(logUnknownPartitionOriginsAndReturnDeletedReports(unknownPartitions));
		}

		// With exactly one known partition, every deleted key in the delta is removed without
		// checking which partition it belonged to.
		boolean projectHasOnlyOnePartition = allReportPartitionOrigins.size() == 1;
		for (ReportPartitionOrigin partitionOrigin : allReportPartitionOrigins.values()) {
			String partitionName = partitionOrigin.partitionName();

			EReportDeletionBehavior reportDeletionBehavior = partitionOrigin.reportDeletionBehavior();

			reportsToDelete.addAll(determineReportsToDeleteFromPartition(
					partitionName, reportDeletionBehavior,
					projectHasOnlyOnePartition
			));
		}
		// Removal happens once, with the union of all partitions' deletions; duplicates are
		// already merged by the set.
		parsedReportIndex.removeReports(new ArrayList<>(reportsToDelete));
	}

	@NonNull
	private Set<String> determineReportsToDeleteFromPartition(String partitionName, EReportDeletionBehavior reportDeletionBehavior,
															  boolean projectHasOnlyOnePartition) throws StorageException {

		// The switch covers both deletion behaviours, so a new constant in EReportDeletionBehavior
		// must be handled here.
		Set<String> set = switch (reportDeletionBehavior) {
			case REMOVE_ALL_DELETED_REPORTS -> determineAllReportsDeletedInCommit(partitionName,
					projectHasOnlyOnePartition);
			// In this mode, an upload to a partition replaces it: reports stored for the partition
			// that were not added or changed in this delta are removed. Example: partition P holds
			// r1, r2 and r3, and the delta changes only r2, so r1 and r3 are removed. A partition
			// without a successful parse in this run loses nothing, even if some of its reports
			// were deleted.
			case IGNORE_REPORT_DELETION_IN_PARTITION_WITHOUT_ADDITIONS_OR_CHANGES -> {
				if (updatedPartitions.contains(partitionName)) {
					Set<String> unchangedReportsPathsInPartition = parsedReportIndex.getAllReportsForPartition(partitionName).
							orElseGet(Collections::emptySet);

					List<String> addedOrChangedReportPaths = reportContentDelta.getAddedOrChangedKeysAsStrings();

					unchangedReportsPathsInPartition.removeIf(addedOrChangedReportPaths::contains);
					yield unchangedReportsPathsInPartition;
				}
				// Reached only when the partition had no successful parse in this run.
				yield Collections.emptySet();
			}
		};
		return set;
	}

	/**
	 * Uses the same logic as REMOVE_ALL_DELETED_REPORTS, with the single-partition shortcut turned
	 * off, and logs the partition names once as an error.
	 */
	private Set<String> logUnknownPartitionOriginsAndReturnDeletedReports(HashSet<String> unknownPartitions) throws StorageException {
		Set<String> reportsToDelete = new HashSet<>();

		LOGGER.error("Found no partition origin for partitions '{}'. Assuming that we should remove deleted reports.",
				String.join(",", unknownPartitions));

		for (String partitionName : unknownPartitions) {
			reportsToDelete.addAll(determineAllReportsDeletedInCommit(partitionName, false));
		}

		return reportsToDelete;
	}

	/**
	 * Example with two partitions: A stores r1 and r3, and the delta deletes r1 and r2, so only r1
	 * is returned for A. With one partition, both r1 and r2 are returned.
	 */
	private Set<String> determineAllReportsDeletedInCommit(String partitionName, boolean projectHasOnlyOnePartition)
			throws StorageException {
		Set<String> reportsToDelete = new HashSet<>();
		if (projectHasOnlyOnePartition) {
			reportsToDelete.addAll(reportContentDelta.getDeletedKeysAsStrings());
		} else {
			Set<String> allReportsPathsInPartition = parsedReportIndex.getAllReportsForPartition(partitionName).
					orElseGet(Collections::emptySet);

			var deletedReportsInPartition = CollectionUtils.intersectionSet(allReportsPathsInPartition,
					reportContentDelta.getDeletedKeysAsStrings());
			reportsToDelete.addAll(deletedReportsInPartition);
		}
		return reportsToDelete;
	}

	/**
	 * Callable from several batches; the work runs inside the status index lock so that concurrent
	 * appends go through it.
	 */
	static void reportStatus(Throwable error, Set<String> partitions, Set<EReportFormat> formats,
							 CommitDescriptor commit, ExternalAnalysisStatusIndex statusIndex) throws StorageException {
		statusIndex.runWithLock(lockedIndex -> reportStatus(lockedIndex, error, partitions, formats, commit));
	}

	private static void reportStatus(ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndex, Throwable error,
									 Set<String> partitions, Set<EReportFormat> formats, CommitDescriptor commit) throws StorageException {
		ExternalAnalysisStatusInfo oldStatus = lockedIndex.getStatus(commit);
		// Starts from a copy of the commit's existing status, or from a fresh one when none is
		// stored yet.
		ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(oldStatus,
				() -> new ExternalAnalysisStatusInfo(commit, false, 0, false));

		// Partitions are merged into the status, so repeated calls in one run build on the earlier
		// ones.
		status.addPartitions(partitions);

		// Every call appends a new step. For example, one bad report followed by a normal finish
		// gives a FAILED step and then a QUEUED step.
		ExternalAnalysisProcessingStepInfo step = createStepInfo(EExternalAnalysisProcessingStatus.QUEUED, error);
		step.addMessage("Formats: " + StringUtils.concat(formats, ", "));
		status.addProcessingStep(step);

		// Both the old and the new status are passed to the index update.
		lockedIndex.updateStatusWithKnownOldStatus(oldStatus, status);
	}

	/**
	 * Processing order matters here: parser infos are copied, converted coverage is added,
	 * coverage timestamps are set, Simulink findings are relocated, and only then is every info
	 * tagged with the partition, so infos created by relocation are tagged too.
	 */
	private Optional<ExternalAnalysisImportInfos> parseReport(String reportPath, ReportContent reportContent,
															  TokenElementIndexCache tokenElementIndexCache, boolean disablePlausibilityCheckForPathMapping)
			throws ReportParserException {

		// A new parser is created for each report, based on that report's content.
		IReportParser parser = createAndInitParser(reportContent, tokenElementIndexCache,
				disablePlausibilityCheckForPathMapping);

		// Throws ReportParserException on failure, before the partition is added to
		// updatedPartitions.
		parser.parse(reportContent, reportPath);
		ExternalAnalysisImportInfos importInfosFromParser = parser.getInfos();
		ExternalAnalysisImportInfos processedImportInfos = new ExternalAnalysisImportInfos();
		// The parser's infos are copied one by one into a new container, and the multi-file range
		// coverage infos are kept among them.
		importInfosFromParser.getInfos().forEach(processedImportInfos::addInfo);

		// Adds line coverage infos derived from the multi-file range coverage after the copied
		// infos.
		convertTestWiseToLineCoverage(importInfosFromParser, processedImportInfos);

		// Sets the timestamp of the scheduling commit as upload commit timestamp of all line coverage infos.
		for (var info : processedImportInfos.filterByType(ExternalAnalysisImportInfoLineCoverage.class)) {
			info.getData().setUploadCommitTimestamp(getSchedulingCommit().getTimestamp());
		}

		// May remove findings from their infos and may add new findings infos for new paths.
		correctSimulinkLocations(processedImportInfos);

		// Reports without a partition fall back to DEFAULT_PARTITION, the same fallback used when
		// gathering partitions.
		String partition = reportContent.getPartitionOrElse(DEFAULT_PARTITION);
		updatedPartitions.add(partition);
		// Every info is tagged, including those added by coverage conversion and Simulink
		// relocation.
		for (var info : processedImportInfos.getInfos()) {
			info.setPartition(partition);
		}

		return Optional.of(processedImportInfos);
	}

	/**
	 * Converts all {@link ExternalAnalysisImportInfoMultiFileRangeCoverage}s to {@link ExternalAnalysisImportInfoLineCoverage}s.
	 * <p>
	 * The line coverage is aggregated per original path, so that one line coverage info is added per path.
	 */
	private static void convertTestWiseToLineCoverage(ExternalAnalysisImportInfos importInfosFromParser, ExternalAnalysisImportInfos processedImportInfos) {
		// Keyed by original path, so several multi-file range infos that touch one path produce a
		// single line coverage info for it.
		Map<String, LineCoverageInfo> aggregatedLineCoverageByOriginalPath = new HashMap<>();
		// Each info merges its coverage into the shared map, which grows as more infos are
		// processed.
		for (var testwiseInfo : importInfosFromParser.filterByType(ExternalAnalysisImportInfoMultiFileRangeCoverage.class)) {
			testwiseInfo.appendLineCoverageTo(aggregatedLineCoverageByOriginalPath);
		}
		// Runs after the merge, so each path is added exactly once with its combined coverage.
		aggregatedLineCoverageByOriginalPath.forEach((originalPath, lineCoverage) -> {
			processedImportInfos.addInfo(new ExternalAnalysisImportInfoLineCoverage(originalPath, lineCoverage));
		});
	}

	/**
	 * Only findings whose location is both on a Simulink model path and a qualified name location
	 * are adjusted. Findings whose adjusted path differs from the path of their owning info are
	 * moved to an info for the new path.
	 */
	private void correctSimulinkLocations(ExternalAnalysisImportInfos externalAnalysisImportInfos) {
		// Contains the findings that should be relocated
		Set<DetachedFinding> findingsToRelocate = new IdentityHashSet<>();

		// This list is taken before any relocation, so relocation cannot add infos that are then
		// scanned here.
		var findingInfos = externalAnalysisImportInfos.filterByType(ExternalAnalysisImportInfoFindings.class);

		for (ExternalAnalysisImportInfoFindings findings : findingInfos) {
			for (DetachedFinding finding : findings.getData()) {
				ElementLocation findingLocation = finding.getLocation();

				// Findings in Simulink models with a qualified name location are adjusted to their correct location.
				if (SimulinkUtils.isSimulinkModelPath(findingLocation.getUniformPath()) &&
						findingLocation instanceof QualifiedNameLocation) {
					// The finding's location is replaced in place; whether it moves is decided by
					// comparing paths next.
					finding.setLocation(SimulinkFindingLocationAdjuster.correctSimulinkLocation(
							(QualifiedNameLocation) findingLocation, simulinkModelInfoIndex));
					// If the path changed after the correction, the finding needs to be relocated.
					if (!findings.getUniformPath().equals(finding.getLocation().getUniformPath())) {
						findingsToRelocate.add(finding);
					}
				}
			}
		}

		// Relocation runs after the scan so that the infos being iterated are not changed while
		// the loop runs.
		relocateFindings(findingsToRelocate, externalAnalysisImportInfos);
	}


	/**
	 * The findings set is identity-based, so only these exact objects are removed; findings that
	 * are equal but not identical stay where they are.
	 */
	private static void relocateFindings(Set<DetachedFinding> findingsToRelocate,
										 ExternalAnalysisImportInfos externalAnalysisImportInfos) {
		// The common case with nothing to move returns before the map is built.
		if (findingsToRelocate.isEmpty()) {
			return;
		}
		// Both removal and the path lookup work on this list of existing infos.
		List<ExternalAnalysisImportInfoFindings> findingInfos = externalAnalysisImportInfos.filterByType(ExternalAnalysisImportInfoFindings.class);

		// remove the findings that need relocation from their original findings object
		for (ExternalAnalysisImportInfoFindings findings : findingInfos) {
			// This runs over every findings info, not just the owning one, because the owning info
			// is not recorded.
			findings.retainMatching(finding -> !findingsToRelocate.contains(finding));
		}

		// get all of the ExternalAnalysisImportInfoFindings from the ExternalAnalysisImportInfos to also add relocated findings in already existing ExternalAnalysisImportInfoFindings
		Map<String, ExternalAnalysisImportInfoFindings> pathToFindings = findingInfos.stream()
				.collect(Collectors.toMap(ExternalAnalysisImportInfo::getUniformPath, Function.identity()));

		// add relocated findings to the findings object of their new path, creating it if necessary
		for (DetachedFinding finding : findingsToRelocate) {
			// This is the corrected path set by correctSimulinkLocations.
			String uniformPath = finding.getLocation().getUniformPath();
			ExternalAnalysisImportInfoFindings info = pathToFindings.get(uniformPath);
			// Assumes at most one findings info per uniform path; toMap above throws
			// IllegalStateException on a duplicate path. A missing path gets a new info, which is
			// added to both the container and the map, so later findings for the same path reuse
			// it.
			if (info == null) {
				info = new ExternalAnalysisImportInfoFindings(uniformPath, Collections.emptyList());
				externalAnalysisImportInfos.addInfo(info);
				pathToFindings.put(uniformPath, info);
			}
			info.addFinding(finding);
		}
	}

	/**
	 * Example: a null error gives a step with successStatus marked successful. An error with
	 * message "x" gives a FAILED step marked unsuccessful, with the message "Fatal: x". A null
	 * message gives "Fatal: null".
	 */
	public static ExternalAnalysisProcessingStepInfo createStepInfo(EExternalAnalysisProcessingStatus successStatus,
																	@Nullable Throwable error) {
		// Success is decided only by whether an error was passed; successStatus does not affect
		// it.
		boolean processingSuccess = error == null;
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(getStatus(successStatus, processingSuccess), processingSuccess);
		if (error != null) {
			step.addMessage("Fatal: " + error.getMessage());
		}
		return step;
	}

	/**
	 * Any failure maps to FAILED, whatever successStatus the caller asked for.
	 */
	private static EExternalAnalysisProcessingStatus getStatus(EExternalAnalysisProcessingStatus successStatus,
															   boolean processingSuccess) {
		if (processingSuccess) {
			return successStatus;
		}
		return EExternalAnalysisProcessingStatus.FAILED;
	}
}
