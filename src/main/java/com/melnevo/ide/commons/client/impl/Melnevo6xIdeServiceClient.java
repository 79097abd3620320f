/*
 * Provides the IDE's HTTP client for a Melnevo server, covering projects, branches, source code,
 * findings, blacklisting, pre-commit analysis, baselines, impacted tests and coverage. Callers go
 * through create, which first fetches the server's supported API range; the constructor then
 * rejects servers whose range does not satisfy 6.0. The only state is the immutable server details
 * and the client factory. Each request builds a fresh CloseableHttpClient, sends a GET, PUT or
 * POST through HttpRequest.withHttpClient to a global or project-scoped URI, and decodes JSON or
 * plain text. Array results are turned into sets or lists.
 */
package com.melnevo.ide.commons.client.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.IServiceCallFunction;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.findings.FindingBlacklistRequestBody;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ISerializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.version.Version;

/** IDE client for Melnevo API version ranging from 6.0 to latest */
public class Melnevo6xIdeServiceClient implements IIdeServiceClient {

	/**
	 * Serves both as the compatibility threshold checked in the constructor and as the value
	 * getUsedApiVersion returns, so it also appears in most request URIs.
	 */
	private static final Version VERSION_6_0 = new Version(6, 0);

	/**
	 * Called once per request with the server details, or with a copy that has a longer timeout;
	 * it may itself throw ServiceCallException.
	 */
	private final IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor;
	private final ServerDetails server;

	/**
	 * Entry point to create a {@link Melnevo6xIdeServiceClient}. Before calling
	 * the constructor, performs the HTTP request to fetch the supported versions
	 * of the connected Melnevo server.
	 */
	public static IIdeServiceClient create(
			ServerDetails server,
			IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor
	) throws ServiceCallException {

		// getServiceApiInfo runs before the constructor, so a server that does not answer the
		// version service fails here and no instance is created.
		return new Melnevo6xIdeServiceClient(
				server,
				httpClientConstructor,
				getServiceApiInfo(server, httpClientConstructor)
		);
	}

	/**
	 * Constructor that doesn't fetch the supported versions, but takes it as
	 * parameter.
	 */
	@VisibleForTesting
	Melnevo6xIdeServiceClient(
			ServerDetails server,
			IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor,
			ServiceApiInfo serviceApiInfo
	) throws ServiceCallException {

		Version minSupportedApiVersion = serviceApiInfo.getMinApiVersion();
		Version maxSupportedApiVersion = serviceApiInfo.getMaxApiVersion();

		// The server's range is passed to isSatisfied as max then min; if 6.0 does not satisfy it,
		// construction fails and the message reports only the maximum version.
		if (!VERSION_6_0.isSatisfied(maxSupportedApiVersion, minSupportedApiVersion)) {
			throw new ServiceCallException(String.format("Server version %s is not compatible with the v6.x service client", maxSupportedApiVersion));
		}

		// Fields are assigned only after the compatibility check, so every constructed instance
		// has passed it.
		this.httpClientConstructor = httpClientConstructor;
		this.server = server;
	}

	/**
	 * Fetches the supported API versions of the server. Throws if the server
	 * doesn't answer the version service.
	 */
	private static ServiceApiInfo getServiceApiInfo(
			ServerDetails server,
			IServiceCallFunction<ServerDetails, CloseableHttpClient> createHttpClient
	) throws ServiceCallException {

		// The version URI is built without an API version argument, unlike the versioned calls
		// below, and uses a client created just for this one request.
		ServiceApiInfo serviceApiInfo = HttpRequest.withHttpClient(
				createHttpClient.apply(server),
				HttpRequest.get(
						IDeserializationFormat.fromJson(ServiceApiInfo.class),
						ServiceClientUris.getGlobal("version", server)
				)
		);

		// A null decoded response is treated as a server too old to offer the version service, not
		// as an empty answer.
		if (serviceApiInfo == null) {
			throw new ServiceCallException(
					"Melnevo Server Version is lower than 5.8; 'version' service not supported."
			);
		}

		return serviceApiInfo;
	}

	/**
	 * No client is cached: each call creates a new one from the stored, unmodified server details.
	 */
	private CloseableHttpClient getHttpClient() throws ServiceCallException {
		return httpClientConstructor.apply(server);
	}

	/**
	 * Protected, so a subclass can report a different version; the value is passed into most URIs
	 * built below.
	 */
	protected Version getUsedApiVersion() {
		return VERSION_6_0;
	}

	@Override
	public boolean canConnect() throws ServiceCallException {
		// The result depends only on getProjects returning non-null; a failing request surfaces as
		// a ServiceCallException rather than as false.
		if (getProjects() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a set of all projects that the attached service supports.
	 */
	@Override
	public Set<PublicProjectId> getProjects() throws ServiceCallException {
		String[] projects = HttpRequest.withHttpClient(
				getHttpClient(),
				HttpRequest.get(
						IDeserializationFormat.fromJson(String[].class),
						ServiceClientUris.getGlobal("projects/aliases", server, getUsedApiVersion())
				)
		);
		// Alias strings go through a set before becoming project IDs, so duplicate aliases from
		// the server collapse into one entry.
		return PublicProjectId.of(ServiceClientUtils.arrayToSet(projects));
	}

	/**
	 * Calculate the active branches. If no branch information is available, an
	 * empty set is returned.
	 */
	@Override
	public Set<String> getActiveBranches(PublicProjectId projectId) throws ServiceCallException {
		BranchesInfo branchesInfo = getBranchesInfo(projectId);
		// A missing branches response yields an empty set here but null in getDefaultBranch, so
		// callers of the two methods must handle different empty cases.
		if (branchesInfo == null) {
			return Collections.emptySet();
		}
		// Guava's ImmutableSet.copyOf returns an unmodifiable copy, drops duplicates and throws on
		// a null branch name.
		return ImmutableSet.<String>copyOf(branchesInfo.getActiveBranchNames());
	}

	@Override
	public String getDefaultBranch(PublicProjectId projectId) throws ServiceCallException {
		BranchesInfo branchesInfo = getBranchesInfo(projectId);
		if (branchesInfo == null) {
			return null;
		}
		return branchesInfo.getDefaultBranchName();
	}

	/**
	 * Fetches the melnevo project branches of a specific project
	 *
	 * @return The melnevo project branches. May be null.
	 */
	private BranchesInfo getBranchesInfo(PublicProjectId projectId) throws ServiceCallException {
		// Shared by getActiveBranches and getDefaultBranch, so each of those calls makes its own
		// request.
		return HttpRequest.withHttpClient(
				getHttpClient(),
				HttpRequest.get(
						IDeserializationFormat.fromJson(BranchesInfo.class),
						ServiceClientUris.getProject("branches", server, getUsedApiVersion(), projectId)
				)
		);
	}

	/**
	 * Retrieves source code for a specified file and project, specified by the
	 * commit descriptor and uniform path
	 */
	@Override
	public String getSourceCode(
			PublicProjectId projectId,
			String uniformPath,
			CommitDescriptor commitDescriptor
	)
			throws ServiceCallException {
		// The file is returned as plain text; the expectFileUnknown=true option and the commit
		// descriptor are sent as query options on the versioned project URI.
		return HttpRequest.withHttpClient(
				getHttpClient(),
				HttpRequest.get(
						IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject(
								"source-code-download",
								server,
								getUsedApiVersion(),
								projectId,
								uniformPath,
								ServiceClientUris.createCommitDescriptorOption(commitDescriptor),
								Pair.createPair("expectFileUnknown", Boolean.toString(true))
						)
				)
		);
	}

	/**
	 * Retrieves findings for a file specified by its commit descriptor, uniform
	 * path and baseline
	 */
	@Override
	public FindingsWithCount getFindings(
			PublicProjectId projectId,
			String uniformPath,
			CommitDescriptor commitDescriptor,
			String baseline,
			boolean includeChangedCodeFindings
	)
			throws ServiceCallException {
		// Single-file variant: recursive is false and fetchAll is true.
		return getFindings(projectId, uniformPath, commitDescriptor, baseline, includeChangedCodeFindings, false, true);
	}

	@Override
	public FindingsWithCount getFindingsRecursive(
			PublicProjectId projectId,
			String uniformPath,
			CommitDescriptor commitDescriptor,
			String baseline,
			boolean includeChangedCodeFindings
	) throws ServiceCallException {
		// Recursive variant: recursive is true and fetchAll is false, the reverse of the
		// single-file call.
		return getFindings(projectId, uniformPath, commitDescriptor, baseline, includeChangedCodeFindings, true, false);
	}

	private FindingsWithCount getFindings(
			PublicProjectId projectId,
			String uniformPath,
			CommitDescriptor commitDescriptor,
			String baseline,
			boolean includeChangedCodeFindings,
			boolean recursive,
			boolean fetchAll
	)
			throws ServiceCallException {
		// The timeout is doubled for this call
		ServerDetails serverWithIncreasedTimeout = server.withTimeOut(server.getTimeoutSeconds() * 2);
		// The client is built from the copy with the longer timeout rather than through
		// getHttpClient, so the doubled value applies; for example 30 seconds becomes 60. This URI
		// is built without getUsedApiVersion.
		return HttpRequest.withHttpClient(
				httpClientConstructor.apply(serverWithIncreasedTimeout),
				HttpRequest.get(
						IDeserializationFormat.fromJson(FindingsWithCount.class),
						ServiceClientUris.getProject(
								"findings/list/with-count",
								serverWithIncreasedTimeout,
								projectId,
								ServiceClientUris.createCommitDescriptorOption(commitDescriptor),
								Pair.createPair("uniform-path", uniformPath),
								Pair.<String, String>createPair("baseline", baseline),
								Pair.createPair(
										"include-changed-code-findings",
										Boolean.toString(includeChangedCodeFindings)
								),
								Pair.createPair("recursive", Boolean.toString(recursive)),
								Pair.createPair("all", Boolean.toString(fetchAll))

						)
				)
		);
	}

	@Override
	public String addFindingBlacklistInfo(
			PublicProjectId projectId,
			FindingBlacklistInfo findingBlacklistInfo,
			String branchName
	) throws ServiceCallException {
		// The body carries the info together with a one-element list holding that info's own
		// finding ID, so each call blacklists exactly one finding.
		FindingBlacklistRequestBody backlistRequest = new FindingBlacklistRequestBody(
				findingBlacklistInfo,
				Collections.singletonList(findingBlacklistInfo.getFindingId())
		);

		// The target is the latest commit on the given branch. The server's plain-text reply is
		// discarded.
		HttpRequest.withHttpClient(
				getHttpClient(),
				HttpRequest.put(
						ISerializationFormat.toJson(),
						backlistRequest,
						IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject(
								buildNewFindingsBlacklistUri(findingBlacklistInfo), server,
								getUsedApiVersion(), projectId,
								ServiceClientUris.createCommitDescriptorOption(
										CommitDescriptor.latestOnBranch(branchName)
								),
								Pair.createPair("operation", "add")
						)
				)
		);
		// The constant is returned whenever the PUT completes without throwing; failures arrive
		// only as exceptions.
		return "success";
	}

	/**
	 * Builds the endpoint for blacklisting a finding, which depends on the
	 * blacklist type (false positive or tolerated).
	 */
	private static String buildNewFindingsBlacklistUri(
			FindingBlacklistInfo findingBlacklistInfo
	) {
		String uri = "findings/";
		// Any type other than FALSE_POSITIVE falls to tolerated; for example FALSE_POSITIVE gives
		// "findings/false-positive".
		if (findingBlacklistInfo.getType() == EFindingBlacklistType.FALSE_POSITIVE) {
			uri += "false-positive";
		} else {
			uri += "tolerated";
		}
		return uri;
	}

	@Override
	public List<ProjectMapping> calculateProjectMappings(
			PublicProjectId projectId,
			List<String> paths,
			String branchName
	) throws ServiceCallException {
		// The path list is posted as JSON with the branch as an option, and the server's mapping
		// array is returned as a list.
		ProjectMapping[] projectMappings = HttpRequest.withHttpClient(
				getHttpClient(),
				HttpRequest.post(
						ISerializationFormat.toJson(),
						paths,
						IDeserializationFormat.fromJson(ProjectMapping[].class),
						ServiceClientUris.getProject(
								"auto-prefix-mappings",
								server,
								getUsedApiVersion(),
								projectId,
								Pair.createPair("branch", branchName)
						)
				)
		);
		return ServiceClientUtils.arrayToList(projectMappings);
	}

	@Override
	public Set<String> getFileExtensionsForProject(PublicProjectId projectId) throws ServiceCallException {
		String[] fileExtensionsForProject = HttpRequest.withHttpClient(
				getHttpClient(),
				HttpRequest.get(
						IDeserializationFormat.fromJson(String[].class),
						ServiceClientUris.getProject("file-extensions", server, getUsedApiVersion(), projectId)
				)
		);
		// Extensions are collected into a set, so duplicate entries from the server are merged.
		return ServiceClientUtils.arrayToSet(fileExtensionsForProject);
	}

	@Override
	public Set<ELanguage> getLanguagesForProject(PublicProjectId projectId) throws ServiceCallException {
		ELanguage[] languagesForProject = HttpRequest.withHttpClient(
				getHttpClient(),
				HttpRequest.get(
						IDeserializationFormat.fromJson(ELanguage[].class),
						ServiceClientUris.getProject("languages", server, getUsedApiVersion(), projectId)
				)
		);
		// Languages are decoded as enum values and collected into a set.
		return ServiceClientUtils.arrayToSet(languagesForProject);
	}

	@Override
	public List<CommitDescriptor> getCommitsForRevision(
			PublicProjectId projectId,
			String revision
	) throws ServiceCallException {
		// The revision is joined with "/commits" into one path segment; for example the revision
		// "abc" becomes "abc/commits".
		CommitDescriptor[] commitsForRevision = HttpRequest.withHttpClient(
				getHttpClient(),
				HttpRequest.get(
						IDeserializationFormat.fromJson(CommitDescriptor[].class),
						ServiceClientUris.getProject(
								"revision",
								server,
								getUsedApiVersion(),
								projectId,
								revision + "/commits"
						)
				)
		);
		return ServiceClientUtils.arrayToList(commitsForRevision);
	}

	@Override
	public PreCommitServerLimits getPreCommitServerLimits() throws ServiceCallException {
		// A global call: the limits belong to the server, not to any project.
		return HttpRequest.withHttpClient(
				getHttpClient(),
				HttpRequest.get(
						IDeserializationFormat.fromJson(PreCommitServerLimits.class),
						ServiceClientUris.getGlobal("pre-commit/server-limits", server, getUsedApiVersion())
				)
		);
	}

	@Override
	public String uploadPreCommitData(
			PublicProjectId projectId,
			CommitDescriptor baseCommit,
			PreCommitUploadData data
	) throws ServiceCallException {
		// The base commit, in its service-call format, becomes an extra path segment after the
		// project; the server's plain-text reply is returned unchanged.
		return HttpRequest.withHttpClient(
				getHttpClient(),
				HttpRequest.post(
						ISerializationFormat.toJson(),
						data,
						IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject(
								"pre-commit",
								server,
								getUsedApiVersion(),
								projectId,
								baseCommit.toServiceCallFormat()
						)
				)
		);
	}

	@Override
	public Optional<FindingDelta> getPreCommitResult(PublicProjectId projectId) throws ServiceCallException {
		// Same project URI as the upload but with GET; a null decoded response becomes an empty
		// Optional instead of null.
		return Optional.ofNullable(HttpRequest.withHttpClient(
				getHttpClient(),
				HttpRequest.get(
						IDeserializationFormat.fromJson(FindingDelta.class),
						ServiceClientUris.getProject(
								"pre-commit",
								server,
								getUsedApiVersion(),
								projectId
						)
				)
		));
	}

	@Override
	public List<String> getBaselines(PublicProjectId projectId) throws ServiceCallException {
		BaselineInfo[] baselineInfos = HttpRequest.withHttpClient(
				getHttpClient(),
				HttpRequest.get(
						IDeserializationFormat.fromJson(BaselineInfo[].class),
						ServiceClientUris.getProject("baselines", server, getUsedApiVersion(), projectId)
				)
		);
		// Only the baseline names are kept; the other fields of each BaselineInfo are dropped.
		return ServiceClientUtils.arrayToList(baselineInfos).stream()
				.map(BaselineInfo::getName)
				.collect(Collectors.toList());
	}

	@Override
	public List<PrioritizableTest> getTestsImpactedByCommit(
			PublicProjectId projectId,
			CommitDescriptor commit,
			String... partitions
	) throws ServiceCallException {
		// The baseline option is the commit's service-call format with "p1" appended, the end
		// option is the commit itself, and ensure-processed is sent as false.
		ListMap<String, String> options = ListMap.fromNonEmptyPairs(
				Pair.createPair("baseline", commit.toServiceCallFormat() + "p1"),
				Pair.createPair("end", commit.toServiceCallFormat()),
				Pair.createPair("ensure-processed", Boolean.toString(false))
		);
		// Each partition is added under the same "partitions" key, giving one option per value; an
		// empty varargs adds none.
		for (String partition : partitions) {
			options.add("partitions", partition);
		}
		// Options go in as a ListMap, and this URI is built without getUsedApiVersion, unlike most
		// calls here.
		PrioritizableTest[] testsImpactedByCommit = HttpRequest.withHttpClient(
				getHttpClient(),
				HttpRequest.get(
						IDeserializationFormat.fromJson(PrioritizableTest[].class),
						ServiceClientUris.getProject("impacted-tests", server, projectId, options)
				)
		);
		return ServiceClientUtils.arrayToList(testsImpactedByCommit);
	}

	@Override
	public LineCoverageInfo getTestCoverage(
			PublicProjectId projectId,
			String uniformPath,
			CommitDescriptor commit
	) throws ServiceCallException {
		// The URI is built without getUsedApiVersion, and the commit is sent as an option after
		// the uniform path.
		return HttpRequest.withHttpClient(
				getHttpClient(),
				HttpRequest.get(
						IDeserializationFormat.fromJson(LineCoverageInfo.class),
						ServiceClientUris.getProject(
								"test-coverage",
								server,
								projectId,
								uniformPath,
								ServiceClientUris.createCommitDescriptorOption(commit)
						)
				)
		);
	}
}
