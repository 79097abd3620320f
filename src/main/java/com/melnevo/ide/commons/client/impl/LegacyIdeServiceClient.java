/*
 * Implements the IDE service client for servers on older service API versions. Construction asks
 * the server for its API version once, rejects anything below 5 and keeps the value. Each later
 * call builds a fresh HTTP client from the server details, sends one GET, PUT or POST to a legacy
 * URI and decodes the reply as XML, JSON or plain text. The stored version chooses how blacklist
 * entries and project-mapping requests are sent, with version 7 as the split. Two methods return
 * fixed empty results without contacting the server, and after construction no state changes.
 */
package com.melnevo.ide.commons.client.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.IServiceCallFunction;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.EServiceApiVersion;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ISerializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Service client implementation for older API versions.
 */
@SuppressWarnings("deprecation")
public class LegacyIdeServiceClient implements IIdeServiceClient {

	/**
	 * Maximum length of the joined paths sent in a project mapping GET request. Longer path lists are cut at the last
	 * separator before this length.
	 */
	private static final int MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH = 6000;

	/**
	 * Called once per request to build a new HTTP client for the given server details; the
	 * findings request passes a copy of the details with a longer timeout.
	 */
	private final IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor;
	private final ServerDetails server;
	/**
	 * Version reported by the server's service-api-info endpoint and checked to be at least 5;
	 * methods compare it with version 7 to pick request shapes.
	 */
	private final int apiVersion;

	/**
	 * Checks if the server information provided in {@link ServerDetails} is correct by trying to connect with a
	 * {@link ServiceApiInfo} request. Returns a functional client if the server is still an old enough API version.
	 *
	 * @throws ServiceCallException if the server information is not valid
	 */
	@SuppressWarnings("deprecation")
	public static IIdeServiceClient create(ServerDetails server,
			IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		// Building the client sends a service-api-info request before the object exists, so an
		// unreachable server or a version below 5 surfaces here as a ServiceCallException.
		return new LegacyIdeServiceClient(server, httpClientConstructor);
	}

	/**
	 * Creates a new client.
	 *
	 * @throws ServiceCallException if the server information is not valid or the client is not compatible with the
	 *                              provided API version
	 */
	private LegacyIdeServiceClient(ServerDetails server,
			IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		// The version is fetched before delegating so that the same lower-bound check runs whether
		// the version comes from the server or from a test.
		this(server, httpClientConstructor, determineApiVersion(server, httpClientConstructor));
	}

	/**
	 * Constructor using the API version as a parameter. Used within tests.
	 */
	@VisibleForTesting
	/* package */ LegacyIdeServiceClient(ServerDetails server,
			IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor, int apiVersion)
			throws ServiceCallException {
		// Version 5 passes and version 4 is rejected; the fields are assigned only after this
		// check.
		if (apiVersion < 5) {
			throw new ServiceCallException(
					String.format("API Version %d is not compatible with legacy service client.", apiVersion));
		}
		this.server = server;
		this.httpClientConstructor = httpClientConstructor;
		this.apiVersion = apiVersion;
	}

	@SuppressWarnings("deprecation")
	private static int determineApiVersion(ServerDetails server,
			IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		// Uses the global service-api-info endpoint with a client built from the plain server
		// details; a null reply is treated as failure to connect.
		ServiceApiInfo serviceApiInfo = HttpRequest.withHttpClient(httpClientConstructor.apply(server), HttpRequest
				.get(IDeserializationFormat.fromXml(ServiceApiInfo.class),
						ServiceClientUris.Legacy.getGlobal("service-api-info", server)));
		if (serviceApiInfo == null) {
			throw new ServiceCallException("Could not connect to Melnevo server!");
		}
		return serviceApiInfo.getApiVersion();
	}

	/**
	 * Builds a new client on every call from the unmodified server details; requests share no
	 * client.
	 */
	private CloseableHttpClient getHttpClient() throws ServiceCallException {
		return httpClientConstructor.apply(server);
	}

	@Override
	public boolean canConnect() throws ServiceCallException {
		// True exactly when getProjects returns non-null; an exception from the request propagates
		// instead of producing false.
		if (getProjects() != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Set<PublicProjectId> getProjects() throws ServiceCallException {
		// The server answers with an XML string array, which becomes a set before being wrapped as
		// project ids.
		String[] projects = HttpRequest.withHttpClient(getHttpClient(), HttpRequest
				.get(IDeserializationFormat.fromXml(String[].class), ServiceClientUris.Legacy.getGlobal("projects", server)));
		return PublicProjectId.of(ServiceClientUtils.arrayToSet(projects));
	}

	@Override
	public Set<String> getActiveBranches(PublicProjectId projectId) throws ServiceCallException {
		// A null branch reply yields an empty set; otherwise the active names are copied into an
		// immutable set.
		BranchesInfo branchesInfo = getBranchesInfo(projectId);
		if (branchesInfo == null) {
			return Collections.emptySet();
		}
		return ImmutableSet.copyOf(branchesInfo.getActiveBranchNames());
	}

	@Override
	public String getDefaultBranch(PublicProjectId projectId) throws ServiceCallException {
		// Unlike the active-branch lookup, a null branch reply gives a null default branch rather
		// than an empty value.
		BranchesInfo branchesInfo = getBranchesInfo(projectId);
		if (branchesInfo == null) {
			return null;
		}
		return branchesInfo.getDefaultBranchName();
	}

	/**
	 * Shared by both branch lookups, so each of them makes its own request to the project's
	 * branches endpoint.
	 */
	private BranchesInfo getBranchesInfo(PublicProjectId projectId) throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(), HttpRequest
				.get(IDeserializationFormat.fromXml(BranchesInfo.class), ServiceClientUris.Legacy.getProject("branches", server, projectId)));
	}

	@Override
	public String getSourceCode(PublicProjectId projectId, String uniformPath, CommitDescriptor commitDescriptor)
			throws ServiceCallException {
		// Sends expectFileUnknown=true with the path and commit option and returns the body as
		// plain text.
		return HttpRequest.withHttpClient(getHttpClient(), HttpRequest
				.get(IDeserializationFormat.asUnspecifiedPlainText(), ServiceClientUris.Legacy.getProject("source-code-download", server,
				projectId, uniformPath, ServiceClientUris.createCommitDescriptorOption(commitDescriptor),
						Pair.createPair("expectFileUnknown", Boolean.toString(true)))));
	}

	@Override
	public FindingsWithCount getFindings(PublicProjectId projectId, String uniformPath, CommitDescriptor commitDescriptor,
			String baseline, boolean includeChangedCodeFindings) throws ServiceCallException {
		// A single path is fetched non-recursively with all set to true; the recursive variant
		// below sends recursive true and all false.
		return getFindings(uniformPath, projectId, baseline, commitDescriptor, includeChangedCodeFindings, false, true);
	}

	@Override
	public FindingsWithCount getFindingsRecursive(PublicProjectId projectId, String uniformPath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings)
			throws ServiceCallException {
		return getFindings(uniformPath, projectId, baseline, commitDescriptor, includeChangedCodeFindings, true, false);
	}

	/**
	 * Returns null when the request yields no list; otherwise the count equals the list length.
	 */
	private FindingsWithCount getFindings(String uniformPath, PublicProjectId projectId, String baseline,
			CommitDescriptor commitDescriptor, boolean includeChangedCodeFindings, boolean recursive, boolean fetchAll)
			throws ServiceCallException {
		// Doubles the configured timeout for findings requests, so 30 seconds becomes 60. This
		// copy of the server details is used to build both the HTTP client and the findings URI.
		ServerDetails serverWithIncreasedTimeout = server.withTimeOut(server.getTimeoutSeconds() * 2);
		List<TrackedFinding> findings = HttpRequest.withHttpClient(httpClientConstructor.apply(serverWithIncreasedTimeout), HttpRequest.get(IDeserializationFormat.fromXml(List.class),
				ServiceClientUris.Legacy.getProject("findings", serverWithIncreasedTimeout, projectId, uniformPath,
						ServiceClientUris.createCommitDescriptorOption(commitDescriptor),
						Pair.createPair("baseline", baseline),
						Pair.createPair("include-changed-code-findings",
								Boolean.toString(includeChangedCodeFindings)),
						Pair.createPair("recursive", Boolean.toString(recursive)),
						Pair.createPair("all", Boolean.toString(fetchAll)))));
		if (findings != null) {
			// The total is the list size and the other two counts are zero, so 12 findings give
			// (findings, 12, 0, 0).
			return new FindingsWithCount(findings, findings.size(), 0, 0);
		} else {
			return null;
		}
	}

	@Override
	public String addFindingBlacklistInfo(PublicProjectId projectId, FindingBlacklistInfo findingBlacklistInfo,
			String branchName) throws ServiceCallException {
		// Servers below version 7 receive a copy whose type is set to null; for example version 6
		// clears the type, while version 7 sends the info unchanged. The reassignment also makes
		// the finding id below come from that copy.
		if (apiVersion < EServiceApiVersion.VERSION_7.getVersionNumber()) {
			findingBlacklistInfo = findingBlacklistInfo.cloneWithNewType(null);
		}

		// PUTs the info as XML to the finding-blacklist entry for its finding id, against the
		// latest commit on the branch, and returns the plain-text reply.
		return HttpRequest.withHttpClient(getHttpClient(), HttpRequest.put(
				ISerializationFormat.toXml(), findingBlacklistInfo, IDeserializationFormat.asPlainText(), ServiceClientUris.Legacy
						.getProject("finding-blacklist", server, projectId, findingBlacklistInfo.getFindingId(),
								ServiceClientUris.createCommitDescriptorOption(CommitDescriptor.latestOnBranch(branchName)))));
	}

	@Override
	public List<ProjectMapping> calculateProjectMappings(PublicProjectId projectId, List<String> paths, String branchName)
			throws ServiceCallException {
		// Below version 7 the paths travel in a GET query and are cut at 6000 characters; from
		// version 7 on they go uncut in a POST body.
		if (apiVersion < EServiceApiVersion.VERSION_7.getVersionNumber()) {
			return calculateProjectMappingsViaGet(projectId, paths, branchName);
		} else {
			return calculateProjectMappingsViaPost(projectId, paths, branchName);
		}
	}

	private List<ProjectMapping> calculateProjectMappingsViaGet(PublicProjectId projectId, List<String> paths, String branchName)
			throws ServiceCallException {
		String pathSeparator = ",";
		String joinedPaths = String.join(pathSeparator, paths);
		// Only longer lists are cut; a joined string of exactly 6000 characters is sent whole.
		if (joinedPaths.length() > MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH) {
			// cut at the last separator before the cutoff length
			int lastCommaBeforeCutoff = joinedPaths.lastIndexOf(pathSeparator, MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH);
			joinedPaths = joinedPaths.substring(0, lastCommaBeforeCutoff);
		}

		// The server replies with an XML array of mappings, which is turned into a list.
		return ServiceClientUtils.arrayToList(HttpRequest.withHttpClient(getHttpClient(), HttpRequest
				.get(IDeserializationFormat.fromXml(ProjectMapping[].class), ServiceClientUris.Legacy.getGlobal("project-mapping", server,
						Pair.createPair("project", projectId), Pair.createPair("branch", branchName),
						Pair.createPair("file", joinedPaths)))));
	}

	private List<ProjectMapping> calculateProjectMappingsViaPost(PublicProjectId projectId, List<String> paths, String branchName)
			throws ServiceCallException {
		// The comma-joined path string is sent as a JSON request body, while the reply is still
		// read as XML.
		return ServiceClientUtils.arrayToList(HttpRequest.withHttpClient(getHttpClient(), HttpRequest
				.post(ISerializationFormat.toJson(), String.join(",", paths), IDeserializationFormat.fromXml(ProjectMapping[].class),
						ServiceClientUris.Legacy.getGlobal("project-mapping", server, Pair.createPair("project", projectId),
								Pair.createPair("branch", branchName)))));
	}

	/**
	 * Old client does not support extension based initial finding blacklisting.
	 */
	@Override
	public Set<String> getFileExtensionsForProject(PublicProjectId projectId) {
		// Returns an empty set without contacting the server.
		return Collections.emptySet();
	}

	@Override
	public Set<ELanguage> getLanguagesForProject(PublicProjectId projectId) throws ServiceCallException {
		ELanguage[] languages = HttpRequest.withHttpClient(getHttpClient(), HttpRequest
				.get(IDeserializationFormat.fromXml(ELanguage[].class),
						ServiceClientUris.Legacy.getGlobal("project-languages", server, Pair.createPair("project",
								projectId)))
		);
		// A null reply yields an empty set; otherwise a new mutable hash set is built, which
		// collapses duplicate languages.
		if (languages == null) {
			return Collections.emptySet();
		}

		return Sets.newHashSet(languages);
	}

	@Override
	public List<CommitDescriptor> getCommitsForRevision(PublicProjectId projectId, String revision)
			throws ServiceCallException {
		// The revision is passed as a path element of the lookup URI, and the XML array of commits
		// is turned into a list.
		return ServiceClientUtils.arrayToList(HttpRequest.withHttpClient(getHttpClient(), HttpRequest
				.get(IDeserializationFormat.fromXml(CommitDescriptor[].class),
						ServiceClientUris.Legacy.getProject("repository-timestamp-by-revision", server, projectId, revision)))
		);
	}

	/**
	 * Returns {@link PreCommitServerLimits#NO_LIMITS} if the server provides no limits.
	 */
	@Override
	public PreCommitServerLimits getPreCommitServerLimits() throws ServiceCallException {
		PreCommitServerLimits preCommitServerLimits = HttpRequest.withHttpClient(getHttpClient(), HttpRequest
				.get(IDeserializationFormat.fromXml(PreCommitServerLimits.class),
						ServiceClientUris.Legacy.getGlobal("pre-commit-server-limits", server))
		);
		// A null reply means the server set no limits, so callers get the NO_LIMITS constant
		// instead of null.
		if (preCommitServerLimits == null) {
			return PreCommitServerLimits.NO_LIMITS;
		}
		return preCommitServerLimits;
	}

	@Override
	public String uploadPreCommitData(PublicProjectId projectId, CommitDescriptor baseCommit,
			PreCommitUploadData data) throws ServiceCallException {
		// PUTs the upload data as JSON under the base commit in service-call format and returns
		// the server's plain-text reply.
		return HttpRequest.withHttpClient(getHttpClient(), HttpRequest.put(
				ISerializationFormat.toJson(), data,
				IDeserializationFormat.asPlainText(),
				ServiceClientUris.Legacy.getProject("pre-commit", server, projectId, baseCommit.toServiceCallFormat())
		));
	}

	@Override
	public Optional<FindingDelta> getPreCommitResult(PublicProjectId projectId)
			throws ServiceCallException {
		// Reads the pre-commit result at HEAD for the project; a null reply becomes an empty
		// Optional.
		return Optional.ofNullable(HttpRequest.withHttpClient(getHttpClient(), HttpRequest.get(
				IDeserializationFormat.fromXml(FindingDelta.class),
				ServiceClientUris.Legacy.getProject("pre-commit", server, projectId, "HEAD")
		)));
	}

	@Override
	public List<String> getBaselines(PublicProjectId projectId) throws ServiceCallException {
		String[] baselines = HttpRequest.withHttpClient(getHttpClient(), HttpRequest
				.get(IDeserializationFormat.fromXml(String[].class),
						ServiceClientUris.Legacy.getProject("baselines", server, projectId)));
		// The server answers with an XML string array of baseline names, which is turned into a
		// list.
		return ServiceClientUtils.arrayToList(baselines);
	}

	@Override
	public List<PrioritizableTest> getTestsImpactedByCommit(PublicProjectId projectId, CommitDescriptor commit, String... partitions) {
		// Returns an empty list for any commit and partitions without contacting the server.
		return Collections.emptyList();
	}

	@Override
	public LineCoverageInfo getTestCoverage(PublicProjectId projectId, String uniformPath,
			CommitDescriptor commit) throws ServiceCallException {
		// Fetches line coverage for one file at the given commit, decoded from XML and returned as
		// is.
		return HttpRequest.withHttpClient(getHttpClient(), HttpRequest
				.get(IDeserializationFormat.fromXml(LineCoverageInfo.class), ServiceClientUris.Legacy.getProject("test-coverage", server,
						projectId, uniformPath, ServiceClientUris.createCommitDescriptorOption(commit))));
	}
}
