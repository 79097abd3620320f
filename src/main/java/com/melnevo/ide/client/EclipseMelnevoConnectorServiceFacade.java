package com.melnevo.ide.client;

import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.eclipse.IUiPreferences;
import com.melnevo.ide.eclipse.model.EclipseResource;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.eclipse.util.LegacyConversionUtils;
import com.melnevo.ide.findings.view.FindingsMarkerView;
import com.melnevo.ide.prefs.BaselineConfiguration;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.ide.commons.ui.adt.AdtUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Utility class to facilitate putting together a valid request to be executed by the Remote API. It will also unwrap
 * the result (e.g. findings) and convert it into an eclipse equivalent where possible.
 */
public class EclipseMelnevoConnectorServiceFacade {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Resolved once when the class loads, so the registry must already offer this service by the
	 * first use of the facade.
	 */
	private static final IMelnevoConnectorService CONNECTOR_SERVICE = EclipseServiceRegistry.getInstance()
			.getService(IMelnevoConnectorService.class);

	/**
	 * Wrapper for findings along with their common equivalents.
	 */
	public static class FetchedFindings {
		private final FindingsWithCount findingsWithCount;
		/**
		 * Can hold fewer entries than the returned findings, because findings that could not be
		 * located locally or remotely are left out.
		 */
		private final Map<String, Finding> commonsFindingsById;

		public FetchedFindings(FindingsWithCount findingsWithCount,
				Map<String, Finding> commonsFindingsById) {
			this.findingsWithCount = findingsWithCount;
			this.commonsFindingsById = commonsFindingsById;
		}

		public FindingsWithCount getFindingsWithCount() {
			return findingsWithCount;
		}

		/**
		 * Map with findings using Melnevo Common findings and with the id being the keys.
		 */
		public UnmodifiableMap<String, Finding> getCommonsFindingsById() {
			// Wraps the map on each call, so callers cannot change the stored map through the
			// result.
			return CollectionUtils.asUnmodifiable(commonsFindingsById);
		}

		/**
		 * Conveniently returns the list of returned findings from the DTO.
		 */
		public List<TrackedFinding> getReturnedFindings() {
			return findingsWithCount.getFindings();
		}

		/**
		 * Conveniently returns the number of returned findings from the DTO.
		 */
		public int getReturnedFindingsCount() {
			// Size of the returned list. It comes from a different source than the overall count,
			// so the two can differ.
			return findingsWithCount.getFindings().size();
		}

		/**
		 * Conveniently returns the count of the overall findings from the DTO.
		 */
		public int getOverallFindingsCount() {
			return findingsWithCount.getOverallFindingsCount();
		}

		/**
		 * Conveniently returns the count of findings from the DTO, that have either been tolerated or marked as false positives.
		 */
		public int getFlaggedFindingsCount() {
			// Tolerated plus false positives. For example, 3 tolerated and 2 false positives give
			// 5.
			return findingsWithCount
					.getToleratedFindingsCount() + findingsWithCount.getFalsePositivesCount();
		}
	}

	/**
	 * Returns the findings for the given resource.
	 */
	public static FetchedFindings getFindings(IResource resource, MappedResource mapped) throws ServiceCallException {
		// This method changes the branch of the given mapped resource through the pre-commit
		// rewrite. Callers see the rewritten branch afterwards.
		LOGGER.traceEntry(null, resource, mapped);
		// Remember the branch before the pre-commit rewrite below changes it
		String baseBranch = mapped.getBranch();

		// Rewrite the pre-commit branch according to the UI preferences
		mapped.rewritePreCommitBranch(IUiPreferences.getInstance());

		// Remember this branch because we need it to resolve remote resource references down below
		String fetchBranch = mapped.getBranch();

		// The server is queried on the rewritten branch. The base branch is only passed on into
		// the extracted findings.
		FindingsWithCount findingsWithCount = fetchFindingsFromServer(resource, mapped, fetchBranch);
		// Collectors.toMap throws IllegalStateException if two findings yield the same id.
		// Findings that could not be extracted are dropped before collecting.
		Map<String, Finding> commonsFindingsById = findingsWithCount
				.getFindings().stream().map(tsFindingToCompareEntry -> extractCommonsFinding(resource, fetchBranch,
						baseBranch, tsFindingToCompareEntry)).filter(Optional::isPresent).map(Optional::get)
				.collect(Collectors.toMap(Finding::getId, Function.identity()));

		return LOGGER.traceExit(new FetchedFindings(findingsWithCount, commonsFindingsById));
	}

	private static FindingsWithCount fetchFindingsFromServer(IResource resource, MappedResource mapped,
			String fetchBranch) throws ServiceCallException {
		FindingsWithCount fetchedFindings;
		NamedServerDetails serverDetails = mapped.getServerDetails();
		// Always asks for the latest commit on the branch, never a fixed commit.
		CommitDescriptor commit = CommitDescriptor.latestOnBranch(fetchBranch);
		try {
			PublicProjectId projectId = new PublicProjectId(mapped.getProjectName());
			// The last argument tells the server whether the resource is a folder or project
			// (IContainer) rather than a single file.
			fetchedFindings = CONNECTOR_SERVICE.getFindings(
					LegacyConversionUtils.toCommonsNamedServerDetails(serverDetails),
					projectId, LegacyConversionUtils.toCommonsMappedResource(mapped).getUniformPath(), commit,
					resource instanceof IContainer);
			// Server status is set to reachable on success and unreachable on failure. The
			// exception is still rethrown to the caller.
			MelnevoServerStatus.getInstance().setStatusAndKeepApiVersion(serverDetails.getSymbolicName(),
					EMelnevoServerStatus.REACHABLE);
		} catch (ServiceCallException e) {
			MelnevoServerStatus.getInstance().setStatusAndKeepApiVersion(serverDetails.getSymbolicName(),
					EMelnevoServerStatus.UNREACHABLE);
			LOGGER.throwing(e);
			throw e;
		}
		// A null response is treated like an empty result, so callers never get null findings.
		if (fetchedFindings == null) {
			String project = mapped.getProjectName();
			BaselineConfiguration baselineConfig = BaselineConfiguration.getForProject(project);
			LOGGER.debug(
					"Fetching findings returned null. Maybe the project {} does not exist or the uniform path {} or baseline {} is incorrect",
					project, mapped.getUniformPath(), baselineConfig.getBaselineName());
			// Empty list with every count at zero.
			fetchedFindings = new FindingsWithCount(new ArrayList<>(), 0, 0, 0);
		}
		return fetchedFindings;
	}

	/**
	 * Extracts the corresponding {@link Finding} for the given tracked finding (eg. finding from the Melnevo API). May
	 * return an empty optional if it was not possible to locate the resource in the IDE or on the server.
	 */
	private static Optional<Finding> extractCommonsFinding(IResource resource, String fetchBranch, String baseBranch,
			TrackedFinding finding) {
		// First tries the prefix mapping of the resource's project. The remote reference is built
		// on the fetch branch, while the finding itself gets the base branch.
		EclipseResource eclipseResource = toEclipseResource(resource.getProject(), finding).orElse(null);
		RemoteResourceReference remoteReference = null;
		if (eclipseResource != null) {
			remoteReference = toRemoteReference(eclipseResource, eclipseResource.toReference(), fetchBranch)
					.orElse(null);
			if (remoteReference != null) {
				return FindingUtils.extractFinding(finding, baseBranch, eclipseResource.toReference(), remoteReference);
			}
		}

		// Try to map ADT project local resources to the configured remote location
		try {
			// The ADT fallback runs only when the prefix mapping found no local file.
			if (eclipseResource == null && isAdtProject(resource.getProject())) {
				String potentialUniformPath = ResourceMapper.localToMelnevoResource(resource).getUniformPath();
				eclipseResource = new EclipseResource(resource);
				Optional<IDEProjectSettings> settings = determineConfiguredProjectSettings(eclipseResource);
				// Matches only a finding located exactly at the requested resource's own uniform
				// path.
				if (finding.getLocation().getUniformPath().equals(potentialUniformPath) && settings.isPresent()
						// Folders in ADT projects are not supported
						&& !eclipseResource.isFolder()) {
					// Unlike the first path, this remote reference uses the base branch.
					remoteReference = RemoteResourceReference.forFile(settings.get().getMelnevoServer().get(),
							settings.get().getMelnevoProject().get(), baseBranch,
							UniformPathCompatibilityUtil.convert(potentialUniformPath));
					return FindingUtils.extractFinding(finding, baseBranch, eclipseResource.toReference(),
							remoteReference);
				}
			}
		} catch (ResourceMapperException e) {
			// A mapping failure only drops this finding; the other findings are still processed.
			LOGGER.catching(e);
		}
		return Optional.empty();
	}

	/**
	 * Returns true if the given project is an ADT project.
	 */
	private static boolean isAdtProject(IProject project) throws ResourceMapperException {
		try {
			return AdtUtils.isAdtResource(project);
		} catch (CoreException e) {
			// CoreException is wrapped so callers deal with a single exception type.
			throw new ResourceMapperException("The project " + project.getFullPath() + " is not" + " accessible.", e);
		}
	}

	/**
	 * Returns the {@link IDEProjectSettings} that are configured for the given {@link EclipseResource}.
	 */
	private static Optional<IDEProjectSettings> determineConfiguredProjectSettings(EclipseResource eclipseResource) {
		IIDEProject ideProject = eclipseResource.getIDEProject().orElse(null);
		if (ideProject == null) {
			return Optional.empty();
		}

		IIDEProjectSettingsService settingsService = EclipseServiceRegistry.getInstance()
				.getService(IIDEProjectSettingsService.class);
		IDEProjectSettings settings = settingsService.getSettings(ideProject);

		// Empty unless Melnevo is enabled and the settings pass the configured check.
		if (settings.isMelnevoEnabled() && IDEProjectSettings.isConfigured(settings)) {
			return Optional.of(settings);
		}
		return Optional.empty();
	}

	/**
	 * Maps the given local resource to a remote reference or empty.
	 */
	private static Optional<RemoteResourceReference> toRemoteReference(
			IPhysicalResource eclipseResource, ResourceReference localReference, String baseBranch) {
		IIDEProject ideProject = eclipseResource.getIDEProject().orElse(null);
		if (ideProject == null) {
			return Optional.empty();
		}
		// The project root is passed along with the local reference to resolve the mapping.
		ResourceReference projectReference = ideProject.getRootDirectory().toReference();

		IIDEProjectSettingsService settingsService = EclipseServiceRegistry.getInstance()
				.getService(IIDEProjectSettingsService.class);
		IDEProjectSettings settings = settingsService.getSettings(ideProject);

		com.melnevo.ide.commons.mappings.MappedResource mappedResource = IIDEProjectSettingsService
				.getMappedResource(localReference, projectReference, settings).orElse(null);
		if (mappedResource == null) {
			return Optional.empty();
		}

		Optional<String> melnevoServer = settings.getMelnevoServer();
		Optional<String> melnevoProject = settings.getMelnevoProject();
		// Both server and project must be set; otherwise no remote reference is produced.
		if (melnevoServer.isPresent() && melnevoProject.isPresent()) {
			UniformPath uniformPath = mappedResource.getUniformPath();
			// The branch parameter receives the fetch branch when called from
			// extractCommonsFinding.
			return Optional.of(RemoteResourceReference.forFile(settings.getMelnevoServer().get(),
					settings.getMelnevoProject().get(), baseBranch, uniformPath));
		}

		return Optional.empty();
	}

	/**
	 * Maps the given tracked finding to the corresponding {@link EclipseResource}.
	 */
	private static Optional<EclipseResource> toEclipseResource(
			IProject project, TrackedFinding finding) {
		LOGGER.traceEntry(null, project, finding);
		try {
			// Mapping errors are logged and turned into an empty result instead of propagating.
			return LOGGER.traceExit(ResourceMapper
					.melnevoToLocalResourceInSameProjectAs(project, finding.getLocation().getUniformPath())
					.map(EclipseResource::new));
		} catch (ResourceMapperException e) {
			LOGGER.catching(e);
			return Optional.empty();
		}
	}

	/**
	 * Retrieves the source code from the melnevo server
	 */
	public static String getSourceCode(IResource resource) throws ServiceCallException {
		// With no mapping and no commit given, the helper maps the resource and uses the latest
		// commit on the rewritten branch.
		return getSourceCode(resource, (MappedResource) null, null);
	}

	/**
	 * Retrieves the source code from the melnevo server or null if the resource can not be mapped.
	 */
	private static String getSourceCode(IResource resource, MappedResource mappedResource, CommitDescriptor commit)
			throws ServiceCallException {
		// Returns null rather than throwing when the resource cannot be mapped. The reason is
		// already shown in the findings view.
		if (mappedResource == null) {
			mappedResource = getMappedResource(resource);
			if (mappedResource == null) {
				return null;
			}
		}
		if (commit == null) {
			IUiPreferences uiPreferences = IUiPreferences.getInstance();
			// rewritePreCommitBranch changes the mapped resource and returns it, so the branch
			// read here is the rewritten one.
			commit = CommitDescriptor.latestOnBranch(mappedResource.rewritePreCommitBranch(uiPreferences).getBranch());
		}

		NamedServerDetails serverDetails = mappedResource.getServerDetails();
		PublicProjectId projectId = new PublicProjectId(mappedResource.getProjectName());
		String response = CONNECTOR_SERVICE
				.getSourceCode(
						LegacyConversionUtils.toCommonsNamedServerDetails(serverDetails),
						projectId, mappedResource.getUniformPath(), commit);
		// Reached only on success. A failed call propagates before any status update.
		MelnevoServerStatus.getInstance().setStatusAndKeepApiVersion(serverDetails.getSymbolicName(),
				EMelnevoServerStatus.REACHABLE);
		return response;
	}

	/**
	 * Retrieves the source code from the melnevo server
	 */
	public static String getSourceCode(CommitDescriptor commitDescriptor, IResource resource)
			throws ServiceCallException {
		return getSourceCode(resource, (MappedResource) null, commitDescriptor);
	}

	/**
	 * Retrieves the test coverage for the given resource if it exists for the reference commit.
	 *
	 * @return The coverage or null if not found.
	 */
	public static LineCoverageInfo getTestCoverage(IResource resource) throws ServiceCallException {
		// Separate logger name so coverage tracing can be switched on by itself.
		Logger logger = LogManager.getLogger("com.melnevo.ide.testcoverage");
		logger.traceEntry(null, resource);
		MappedResource mapped = getMappedResource(resource);
		if (mapped == null) {
			return logger.traceExit((LineCoverageInfo) null);
		}
		CommitDescriptor commit = CommitDescriptor.latestOnBranch(
				mapped.rewritePreCommitBranch(IUiPreferences.getInstance()).getBranch());
		logger.trace("{} {}", mapped, commit);
		PublicProjectId projectId = new PublicProjectId(mapped.getProjectName());

		return (logger.traceExit(CONNECTOR_SERVICE.getTestCoverage(
				LegacyConversionUtils.toCommonsNamedServerDetails(mapped.getServerDetails()), projectId,
				mapped.getUniformPath(), commit)));
	}

	/**
	 * Returns null when the resource is unmapped, the server is disabled, or the server is
	 * temporarily disabled. Each case reports through the findings view. ServiceCallException can
	 * only come from the default-branch lookup.
	 */
	public static MappedResource getMappedResource(IResource resource) throws ServiceCallException {
		MappedResource mapped = null;
		try {
			mapped = ResourceMapper.localToMelnevoResource(resource);
			if (mapped == null) {
				return null;
			}
		} catch (ResourceMapperException e) {
			FindingsMarkerView.displayNoMatchingFound(e.getMessage(), resource);
			return null;
		}

		if (!mapped.getServerDetails().isEnabled()) {
			FindingsMarkerView.setErrorMessage(
					"Server '" + mapped.getServerDetails().getSymbolicName() + " ' is disabled!");
			return null;
		}

		String symbolicServerName = mapped.getServerDetails().getSymbolicName();
		if (MelnevoServerStatus.getInstance().isTemporarilyDisabled(symbolicServerName)) {
			FindingsMarkerView.displayTemporarilyDisabledMessage(symbolicServerName);
			return null;
		}

		// A null or empty branch is filled with the server's default branch. This costs one server
		// call.
		if (StringUtils.isEmpty(mapped.getBranch())) {
			NamedServerDetails server = mapped.getServerDetails();
			PublicProjectId projectId = new PublicProjectId(mapped.getProjectName());
			String defaultBranch = CONNECTOR_SERVICE
					.getDefaultBranch(LegacyConversionUtils.toCommonsNamedServerDetails(server), projectId);
			mapped.setBranch(defaultBranch);
		}
		return mapped;
	}

}
