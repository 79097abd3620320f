package com.melnevo.ide.client;

import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.IdeServiceClient;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.eclipse.IUiPreferences;
import com.melnevo.ide.eclipse.model.EclipseResource;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.findings.view.FindingsMarkerView;
import com.melnevo.ide.prefs.BaselineConfiguration;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/** Wraps {@link IdeServiceClient} and cares about resource mapping. */
@SuppressWarnings("restriction")
public class EclipseServiceClient {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	private EclipseServiceClient() {
		// Prevents initialization
	}

	/** Creates a new service client. */
	public static IIdeServiceClient createServiceClient() {
		return new IdeServiceClient();
	}

	/**
	 * Gets the findings for the given resource from Melnevo and updates the server status accordingly.
	 *
	 * @param resource       the local resource. If it is a container, the findings are fetched recursively.
	 * @param mappedResource the Melnevo resource the local resource is mapped to. Its branch is used as base branch
	 *                       for the commons findings.
	 * @return the findings response for the passed resource.
	 * @throws ServiceCallException if the findings couldn't be fetched from server or response couldn't be
	 *                              serialized.
	 */
	public static FetchedFindings getFindings(IResource resource, MappedResource mappedResource)
			throws ServiceCallException {
		LOGGER.traceEntry(null, resource, mappedResource);
		String melnevoProject = mappedResource.getProjectName();

		BaselineConfiguration baselineConfiguration = BaselineConfiguration.getForProject(melnevoProject);

		// Keeps the branch as it was before the pre-commit rewrite below, since that rewrite may
		// change the branch of the passed mapped resource. The commons findings and their remote
		// references use this original branch, while the request itself uses the rewritten one.
		String baseBranch = mappedResource.getBranch(); // copy original branch

		mappedResource.rewritePreCommitBranch(IUiPreferences.getInstance());
		// Always asks for the latest state of the branch as it stands after the rewrite.
		CommitDescriptor commit = CommitDescriptor.latestOnBranch(mappedResource.getBranch());
		NamedServerDetails serverDetails = mappedResource.getServerDetails();

		IIdeServiceClient serviceClient = EclipseServiceClient.createServiceClient();
		try {
			FindingsWithCount findingsWithCount;
			String uniformPath = mappedResource.getUniformPath();
			String baselineName = baselineConfiguration.getBaselineName();
			boolean includeChanged = baselineConfiguration.isIncludeChangedCodeFindings();
			if (resource instanceof IContainer) {
				findingsWithCount = serviceClient.getFindingsRecursive(uniformPath, melnevoProject, baselineName,
						includeChanged, serverDetails, commit);
			} else {
				findingsWithCount = serviceClient.getFindings(uniformPath, melnevoProject, baselineName, commit,
						includeChanged, serverDetails);
			}

			// A null response is treated as "no findings" with all counts at zero, so callers
			// never see null. The server is still marked reachable below, since the call itself
			// succeeded.
			if (findingsWithCount == null) {
				LOGGER.debug(
						"Fetching findings returned null. Maybe the project {} does not exist or the uniform path {} or baseline {} is incorrect",
						melnevoProject, uniformPath, baselineName);
				findingsWithCount = new FindingsWithCount(new ArrayList<>(), 0, 0, 0);
			}
			// The server is marked reachable only after a call returned. A ServiceCallException
			// marks it unreachable and is rethrown, so callers see both the status change and the
			// failure.
			MelnevoServerStatus.getInstance().setStatusAndKeepApiVersion(serverDetails.getSymbolicName(),
					EMelnevoServerStatus.REACHABLE);
			return LOGGER.traceExit(new FetchedFindings(findingsWithCount,
					getCommonsFindingsById(resource, baseBranch, findingsWithCount)));
		} catch (ServiceCallException e) {
			MelnevoServerStatus.getInstance().setStatusAndKeepApiVersion(serverDetails.getSymbolicName(),
					EMelnevoServerStatus.UNREACHABLE);
			LOGGER.throwing(e);
			throw e;
		}
	}

	/**
	 * Extracts all commons {@link Finding findings} from the {@link TrackedFinding tracked findings} in the given
	 * resource and returns them in a map of their unique {@link Finding#getId() finding IDs}.
	 */
	private static Map<String, Finding> getCommonsFindingsById(IResource resource, String baseBranch,
			FindingsWithCount findingsWithCount) {
		Map<String, Finding> commonsFindingsById = new HashMap<>();
		// Findings that cannot be resolved to a local resource, project or mapping are skipped, so
		// the map can hold fewer entries than were returned. Findings with the same ID overwrite
		// earlier ones.
		for (TrackedFinding trackedFinding : findingsWithCount.getFindings()) {
			extractCommonsFinding(resource, baseBranch, trackedFinding)
					.ifPresent(commonsFinding -> commonsFindingsById.put(commonsFinding.getId(), commonsFinding));
		}
		return commonsFindingsById;
	}

	/**
	 * Extracts a {@link Finding} from the given {@link TrackedFinding}.
	 */
	private static Optional<Finding> extractCommonsFinding(IResource resource, String baseBranch,
			TrackedFinding trackedFinding) {
		// Resolution is limited to the Eclipse project of the requested resource. Findings outside
		// that project are dropped.
		EclipseResource eclipseResource = toEclipseResource(resource.getProject(), trackedFinding).orElse(null);
		if (eclipseResource == null) {
			return Optional.empty();
		}
		ResourceReference localResourceReference = eclipseResource.toReference();
		IIDEProject project = eclipseResource.getIDEProject().orElse(null);
		if (project == null) {
			return Optional.empty();
		}
		ResourceReference localProjectReference = project.getRootDirectory().toReference();
		IIDEProjectSettingsService projectSettingsService = EclipseServiceRegistry.getInstance()
				.getService(IIDEProjectSettingsService.class);
		IDEProjectSettings projectSettings = projectSettingsService.getSettings(project);
		com.melnevo.ide.commons.mappings.MappedResource mappedResource = IIDEProjectSettingsService
				.getMappedResource(localResourceReference, localProjectReference, projectSettings).orElse(null);
		if (mappedResource == null) {
			return Optional.empty();
		}
		UniformPath uniformPath = mappedResource.getUniformPath();
		RemoteResourceReference remoteResourceReference = RemoteResourceReference.forFile(
				projectSettings.getMelnevoServer().get(), projectSettings.getMelnevoProject().get(), baseBranch, uniformPath);
		return FindingUtils.extractFinding(trackedFinding, baseBranch, localResourceReference,
				remoteResourceReference);
	}

	/**
	 * Resolves the finding's uniform path to a local resource. A mapping failure is logged and
	 * gives an empty result, which drops that finding and does not abort the whole fetch.
	 */
	private static Optional<EclipseResource> toEclipseResource(IProject eclipseProject, TrackedFinding finding) {
		LOGGER.traceEntry(null, eclipseProject, finding);
		try {
			return ResourceMapper.melnevoToLocalResourceInSameProjectAs(eclipseProject,
					finding.getLocation().getUniformPath()).map(EclipseResource::new);
		} catch (ResourceMapperException e) {
			LOGGER.catching(e);
			return Optional.empty();
		} finally {
			LOGGER.traceExit();
		}
	}

	/** Retrieves the source code of the given resource from Melnevo. */
	public static String getSourceCode(IResource resource) throws ServiceCallException {
		return getSourceCode(resource, null, null);
	}

	/** Retrieves the source code of the given resource from Melnevo. */
	private static String getSourceCode(IResource resource, MappedResource mappedResource,
			CommitDescriptor commitDescriptor) throws ServiceCallException {
		// Both public overloads pass null here, so the mapping is always resolved from the
		// resource. Null is returned if it cannot be mapped, or if the server is disabled or
		// blocked.
		if (mappedResource == null) {
			mappedResource = getMappedResource(resource);
			if (mappedResource == null) {
				return null;
			}
		}
		// Without an explicit commit, the latest state of the rewritten branch is used.
		if (commitDescriptor == null) {
			IUiPreferences preferences = IUiPreferences.getInstance();
			commitDescriptor = CommitDescriptor.latestOnBranch(mappedResource.rewritePreCommitBranch(preferences).getBranch());
		}

		NamedServerDetails serverDetails = mappedResource.getServerDetails();
		String sourceCode = createServiceClient().getSourceCode(commitDescriptor, mappedResource.getUniformPath(),
				mappedResource.getProjectName(), serverDetails);

		// Only a successful call updates the status here. A ServiceCallException propagates
		// without marking the server unreachable.
		MelnevoServerStatus.getInstance().setStatusAndKeepApiVersion(serverDetails.getSymbolicName(),
				EMelnevoServerStatus.REACHABLE);

		return sourceCode;
	}

	/** Retrieves the source code of the given resource from Melnevo at the given {@link CommitDescriptor}. */
	public static String getSourceCode(CommitDescriptor commitDescriptor, IResource resource)
			throws ServiceCallException {
		return getSourceCode(resource, null, commitDescriptor);
	}

	/**
	 * Retrieves test coverage for the given resource from the test coverage endpoint of Melnevo. Returns null if the
	 * resource can't be mapped to a Melnevo resource.
	 */
	public static LineCoverageInfo getTestCoverage(IResource resource) throws ServiceCallException {
		// Uses a dedicated logger name so test coverage tracing can be switched on separately.
		Logger logger = LogManager.getLogger("com.melnevo.ide.testcoverage");
		logger.traceEntry(null, resource);

		MappedResource mappedResource = getMappedResource(resource);
		NamedServerDetails serverDetails = null;
		if (mappedResource == null) {
			return logger.traceExit((LineCoverageInfo) null);
		}

		IUiPreferences preferences = IUiPreferences.getInstance();
		CommitDescriptor commitDescriptor = CommitDescriptor.latestOnBranch(mappedResource.rewritePreCommitBranch(preferences).getBranch());
		serverDetails = mappedResource.getServerDetails();

		// The commit is passed as a query option on the legacy "test-coverage" project endpoint,
		// and the response is read as XML.
		Pair<String, String> commitOption = ServiceClientUris.createCommitDescriptorOption(commitDescriptor);
		logger.trace("{} {}", mappedResource, commitDescriptor);
		return logger.traceExit(HttpRequest.with(serverDetails,
				HttpRequest.get(IDeserializationFormat.fromXml(LineCoverageInfo.class),
						ServiceClientUris.Legacy.getProject("test-coverage", serverDetails,
								mappedResource.getProjectName(), mappedResource.getUniformPath(), commitOption))));
	}

	/**
	 * Returns the matching mapped resource of the given resource.
	 *
	 * @param resource the resource, its absolute path is used to determine the corresponding resource in melnevo that
	 *                 is used for the findings web service requests.
	 * @throws ServiceCallException if the branches of the project couldn't be fetched from the server.
	 */
	public static MappedResource getMappedResource(IResource resource) throws ServiceCallException {
		MappedResource mappedResource;
		try {
			// A null mapping returns null without a message. A ResourceMapperException is shown in
			// the findings view instead of being thrown.
			mappedResource = ResourceMapper.localToMelnevoResource(resource);
			if (mappedResource == null) {
				return null;
			}
		} catch (ResourceMapperException e) {
			FindingsMarkerView.displayNoMatchingFound(e.getMessage(), resource);
			return null;
		}

		// The checks run in order: a disabled server first, then one that is only temporarily
		// disabled. Each one stops with its own message in the findings view and returns null.
		if (!mappedResource.getServerDetails().isEnabled()) {
			FindingsMarkerView.setErrorMessage(
					"Server '" + mappedResource.getServerDetails().getSymbolicName() + "' is disabled!");
			return null;
		}

		String symbolicServerName = mappedResource.getServerDetails().getSymbolicName();
		if (MelnevoServerStatus.getInstance().isTemporarilyDisabled(symbolicServerName)) {
			FindingsMarkerView.displayTemporarilyDisabledMessage(symbolicServerName);
			return null;
		}

		// With no branch configured, the project's default branch is fetched and stored on the
		// mapped resource, so later calls reuse it. Null branch info gives null without a message.
		// A ServiceCallException from this call propagates.
		if (StringUtils.isEmpty(mappedResource.getBranch())) {
			NamedServerDetails serverDetails = mappedResource.getServerDetails();
			BranchesInfo branchesInfo = createServiceClient().getBranches(mappedResource.getProjectName(),
					serverDetails);
			if (branchesInfo == null) {
				return null;
			}
			mappedResource.setBranch(branchesInfo.getDefaultBranchName());
		}
		return mappedResource;
	}

	/**
	 * Encapsulates all relevant details of a - possibly partial - {@link FindingsWithCount}.
	 */
	public static class FetchedFindings {

		/**
		 * The fetched findings.
		 */
		private final FindingsWithCount findingsWithCount;

		/**
		 * The commons findings from the {@link #findingsWithCount} keyed by their unique IDs.
		 */
		private final Map<String, Finding> commonsFindingsById;

		/**
		 * Constructor.
		 */
		public FetchedFindings(FindingsWithCount findingsWithCount,
				Map<String, Finding> commonsFindingsById) {
			this.findingsWithCount = findingsWithCount;
			this.commonsFindingsById = commonsFindingsById;
		}

		/**
		 * Returns the findings with their counts.
		 */
		public FindingsWithCount getFindingsWithCount() {
			return findingsWithCount;
		}

		/**
		 * Returns the commons {@link Finding}s from the {@link #findingsWithCount} keyed by their unique IDs.
		 */
		public UnmodifiableMap<String, Finding> getCommonsFindingsById() {
			// Callers get a read-only map, so the stored findings cannot be changed through this
			// getter.
			return CollectionUtils.asUnmodifiable(commonsFindingsById);
		}

		/**
		 * Returns the findings returned in this particular service call. For paged computation these can be a part of
		 * all findings for the element.
		 */
		public List<TrackedFinding> getReturnedFindings() {
			return findingsWithCount.getFindings();
		}

		/**
		 * Returns the number of findings returned in this particular service call. For paged computation this can be a
		 * part of all findings for the element.
		 */
		public int getReturnedFindingsCount() {
			// Counts only this response, which can be one page. Use getOverallFindingsCount for
			// the total.
			return findingsWithCount.getFindings().size();
		}

		/**
		 * Returns the number of overall findings including those that were not returned in this particular service call.
		 */
		public int getOverallFindingsCount() {
			return findingsWithCount.getOverallFindingsCount();
		}

		/**
		 * @return the number of overall findings that were not returned in this particular service call because they
		 * have been flagged as false positive or as tolerated
		 */
		public int getFlaggedFindingsCount() {
			// Tolerated and false-positive findings are summed. Neither kind is part of the
			// returned list.
			return findingsWithCount.getToleratedFindingsCount() + findingsWithCount.getFalsePositivesCount();
		}
	}
}
