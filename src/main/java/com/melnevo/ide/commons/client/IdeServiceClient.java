/*
 * Wraps the server's HTTP endpoints for an IDE client. Each request method builds a URI with
 * ServiceClientUris (legacy or current paths), pairs it with the wire formats it needs, and runs
 * it through HttpRequest.withHttpClient with a client taken from getHttpClient. Several methods
 * first ask the server for its API version and use the answer to pick the endpoint, the request
 * shape or the options, or to skip the request altogether, which costs an extra round trip per
 * call. The class keeps no state beyond constants, so the ServerDetails must be passed on every
 * call.
 */
package com.melnevo.ide.commons.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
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
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Client for the Service API.
 *
 */
public class IdeServiceClient implements IIdeServiceClient {

	/**
	 * Factor with which to multiply the timeout setting for the get findings (eventually recursive) operation of the
	 * {@link IdeServiceClient}.
	 */
	private static final int GET_FINDINGS_TIMEOUT_FACTOR = 2;

	/** Maximum length of the joined paths sent in a project mapping GET request. */
	private static final int MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH = 6000;

	/**
	 * Returns whether we can connect to the server with the given details, by requesting the project list.
	 *
	 * @return whether the connection was successful or not.
	 */
	public static boolean canConnect(ServerDetails serverDetails) throws ServiceCallException {
		// Only a non-null project list counts as success; a ServiceCallException propagates
		// instead of turning into false.
		if (new IdeServiceClient().getProjectList(serverDetails) != null) {
			return true;
		}
		return false;
	}

	/** Returns the {@link CloseableHttpClient} to make calls to Melnevo. */
	@VisibleForTesting
	protected CloseableHttpClient getHttpClient(ServerDetails serverDetails) throws ServiceCallException {
		// Called once for every request, including the version probes, so a test subclass that
		// overrides it intercepts all traffic.
		return ServiceClientUtils.getHttpClient(serverDetails);
	}

	/**
	 * Reads the project names as an XML string array from the legacy global endpoint; canConnect
	 * uses this call.
	 */
	@Override
	public String[] getProjectList(ServerDetails serverDetails) throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(serverDetails),
				HttpRequest.get(IDeserializationFormat.fromXml(String[].class),
						ServiceClientUris.Legacy.getGlobal("projects", serverDetails)));
	}

	/**
	 * Its integer getApiVersion is what the version checks below compare against
	 * EServiceApiVersion numbers.
	 */
	@Override
	public ServiceApiInfo getLegacyServiceAPIInfo(ServerDetails serverDetails) throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(serverDetails),
				HttpRequest.get(IDeserializationFormat.fromXml(ServiceApiInfo.class),
						ServiceClientUris.Legacy.getGlobal("service-api-info", serverDetails)));
	}

	/**
	 * Uses the newer JSON endpoint; isPre60Server treats a null result here as a sign of an older
	 * server.
	 */
	@Override
	public com.melnevo.commons.ServiceApiInfo getServiceAPIInfo(ServerDetails serverDetails)
			throws ServiceCallException {

		return HttpRequest.withHttpClient(getHttpClient(serverDetails),
				HttpRequest.get(IDeserializationFormat.fromJson(com.melnevo.commons.ServiceApiInfo.class),
						ServiceClientUris.getGlobal("version", serverDetails)));
	}

	/**
	 * Non-recursive lookup that sets fetchAll, so the request carries "all=true".
	 */
	@Override
	public FindingsWithCount getFindings(String uniformPath, String projectIdOrAlias, String baseline,
			CommitDescriptor commitDescriptor, boolean includeChangedCodeFindings,
			ServerDetails serverDetails) throws ServiceCallException {
		return getFindings(uniformPath, projectIdOrAlias, baseline, commitDescriptor, includeChangedCodeFindings,
				serverDetails, false, true);
	}

	/**
	 * Recursive lookup without "all"; the commit descriptor comes last in this signature but is
	 * passed in the shared method's order.
	 */
	@Override
	public FindingsWithCount getFindingsRecursive(String uniformPath, String projectIdOrAlias,
			String baseline, boolean includeChangedCodeFindings, ServerDetails serverDetails,
			CommitDescriptor commitDescriptor) throws ServiceCallException {
		return getFindings(uniformPath, projectIdOrAlias, baseline, commitDescriptor,
				includeChangedCodeFindings, serverDetails, true, false);
	}

	/**
	 * Builds the query options, doubles the timeout, then picks the legacy XML or the current JSON
	 * endpoint according to the server version.
	 */
	private FindingsWithCount getFindings(String uniformPath, String projectIdOrAlias, String baseline,
			CommitDescriptor commitDescriptor, boolean includeChangedCodeFindings,
			ServerDetails serverDetails, boolean recursive, boolean fetchAll) throws ServiceCallException {
		// The recursive flag is always sent, e.g. "recursive=false" for getFindings.
		ListMap<String, String> options = ListMap.of("recursive", Boolean.valueOf(recursive).toString());

		if (commitDescriptor != null) {
			options.add("t", commitDescriptor.toServiceCallFormat());
		}

		// includeChangedCodeFindings is sent only together with a baseline and has no effect
		// without one.
		if (baseline != null) {
			options.add("baseline", baseline);
			options.add("include-changed-code-findings", String.valueOf(includeChangedCodeFindings));
		}

		if (fetchAll) {
			options.add("all", "true");
		}

		// Adjust the timeout for long running operations
		serverDetails = serverDetails.withTimeOut(serverDetails.getTimeoutSeconds() * GET_FINDINGS_TIMEOUT_FACTOR);

		// From here on serverDetails carries the doubled timeout (30 s becomes 60 s), so the
		// version probe and the findings request both use it.
		FindingsWithCount findingsWithCount = null;
		// Older servers take the path as a URI segment and return only a list, so the count has to
		// be built on the client side.
		if (isPre60Server(serverDetails)) {
			List<TrackedFinding> findings = HttpRequest.withHttpClient(getHttpClient(serverDetails),
					HttpRequest.get(IDeserializationFormat.fromXml(List.class),
							ServiceClientUris.Legacy.getProject("findings", serverDetails,
									projectIdOrAlias, uniformPath, options)));
			// A null list from the legacy endpoint leaves the result null, and the caller gets
			// null.
			if (findings != null) {
				// The total equals the list size (12 findings give 12), and the other two counts
				// are set to 0.
				findingsWithCount = new FindingsWithCount(findings, findings.size(), 0, 0);
			}
		} else {
			// The current endpoint takes the path as a query option instead of a path segment.
			options.add("uniform-path", uniformPath);
			findingsWithCount = HttpRequest.withHttpClient(getHttpClient(serverDetails),
					HttpRequest.get(IDeserializationFormat.fromJson(FindingsWithCount.class),
							ServiceClientUris.getProject("findings/list/with-count", serverDetails,
									projectIdOrAlias, options)));
		}
		return findingsWithCount;
	}

	/**
	 * Tries the JSON version endpoint first and falls back to the legacy API number only when that
	 * returns null, so the worst case is two requests.
	 */
	private boolean isPre60Server(ServerDetails serverDetails) throws ServiceCallException {
		com.melnevo.commons.ServiceApiInfo serviceAPIInfo = getServiceAPIInfo(serverDetails);
		if (serviceAPIInfo == null) {
			if (getLegacyServiceAPIInfo(serverDetails)
					.getApiVersion() < EServiceApiVersion.VERSION_9.getVersionNumber()) {
				return true;
			}
			return false;
		}
		// Pre-6.0 means the server's maximum API version is below 6.0.0.
		return !serviceAPIInfo.getMaxApiVersion().isGreaterOrEqual(EMelnevoVersion.VERSION_6_0_0.toVersionObject());
	}

	@Override
	public BranchesInfo getBranches(String projectName, ServerDetails serverDetails) throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(serverDetails),
				HttpRequest.get(IDeserializationFormat.fromXml(BranchesInfo.class),
						ServiceClientUris.Legacy.getProject("branches", serverDetails, projectName)));
	}

	/**
	 * Reads the legacy API version on every call before writing the blacklist entry with a PUT.
	 */
	@Override
	public String addFindingBlacklistInfo(String projectIdOrAlias,
			FindingBlacklistInfo findingBlacklistInfo, String branchName,
			ServerDetails serverDetails) throws ServiceCallException {

		int apiVersion = getLegacyServiceAPIInfo(serverDetails).getApiVersion();

		// The type is only sent to servers with an API version above 6
		if (apiVersion <= EServiceApiVersion.VERSION_6.getVersionNumber()) {
			// For API version 6 or lower the local variable is replaced by a copy with a null
			// type, so the type is left out of what is sent.
			findingBlacklistInfo = findingBlacklistInfo.cloneWithNewType(null);
		}

		// The finding id becomes a path segment, and the commit option points at the latest commit
		// on branchName.
		String url = ServiceClientUris.Legacy.getProject("finding-blacklist", serverDetails,
				projectIdOrAlias, findingBlacklistInfo.getFindingId(),
				ServiceClientUris.createCommitDescriptorOption(CommitDescriptor.latestOnBranch(branchName)));
		return HttpRequest.withHttpClient(getHttpClient(serverDetails), HttpRequest.put(
				ISerializationFormat.toXml(), findingBlacklistInfo,
				IDeserializationFormat.asPlainText(), url));
	}

	@Override
	public String getSourceCode(CommitDescriptor commitDescriptor, String uniformPath, String projectIdOrAlias,
			ServerDetails serverDetails) throws ServiceCallException {
		// The commit descriptor becomes a single query option pair.
		Pair<String, String> options = ServiceClientUris
				.createCommitDescriptorOption(commitDescriptor);

		return HttpRequest.withHttpClient(getHttpClient(serverDetails),
				HttpRequest.get(IDeserializationFormat.asUnspecifiedPlainText(),
						ServiceClientUris.getProject("source-code-download", serverDetails,
								projectIdOrAlias, uniformPath, options)));
	}

	/**
	 * Asks the server which projects the given paths belong to, sending them as a GET option or as
	 * a POST body depending on the API version.
	 */
	@Override
	public ProjectMapping[] calculateProjectMappings(ServerDetails serverDetails, List<String> paths,
			String projectIdOrAlias, String branch) throws ServiceCallException {
		// Project and branch are sent only when non-empty, so null and "" are left out alike.
		ListMap<String, String> options = new ListMap<>();
		if (!StringUtils.isEmpty(projectIdOrAlias)) {
			options.add("project", projectIdOrAlias);
		}
		if (!StringUtils.isEmpty(branch)) {
			options.add("branch", branch);
		}

		String pathSeparator = ",";
		// For example ["a/X.java", "b/Y.java"] becomes "a/X.java,b/Y.java"; an empty list becomes
		// "".
		String joinedPaths = String.join(pathSeparator, paths);

		int apiVersion = getLegacyServiceAPIInfo(serverDetails).getApiVersion();

		// Compatibility mode for older Melnevo versions
		if (apiVersion < EServiceApiVersion.VERSION_7.getVersionNumber()) {
			// Cut the joined paths off at the last separator before the cutoff length to keep the request URL short.
			if (joinedPaths.length() > MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH) {
				// lastIndexOf searches backwards from index 6000, so a path that crosses the
				// cutoff is dropped whole: a 7000-character string whose last comma before the
				// cutoff is at 5990 keeps its first 5990 characters.
				int lastCommaBeforeCutoff = joinedPaths
						.lastIndexOf(pathSeparator, MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH);
				joinedPaths = joinedPaths.substring(0, lastCommaBeforeCutoff);
			}

			// Older servers read the paths from a "file" query option on a GET.
			options.add("file", joinedPaths);
			return HttpRequest.withHttpClient(getHttpClient(serverDetails),
					HttpRequest.get(IDeserializationFormat.fromXml(ProjectMapping[].class),
							ServiceClientUris.Legacy.getGlobal("project-mapping", serverDetails, options)));
		} else {
			// Version 7 and later get the same URI and options, with the unshortened joined paths
			// in a JSON-serialized POST body; the reply is still read as XML.
			String url = ServiceClientUris.Legacy.getGlobal("project-mapping", serverDetails, options);

			return HttpRequest.withHttpClient(getHttpClient(serverDetails),
					HttpRequest.post(
							ISerializationFormat.toJson(),
							joinedPaths,
							IDeserializationFormat.fromXml(ProjectMapping[].class), url));
		}
	}

	/**
	 * The data is turned into JSON by JsonUtils and sent as plain text; the base commit is a path
	 * segment of the legacy "pre-commit" URI.
	 */
	public String uploadPreCommitData(ServerDetails serverDetails, String project, CommitDescriptor baseCommit,
			PreCommitUploadData data) throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(serverDetails), HttpRequest.put(
				ISerializationFormat.asPlainText(),
				JsonUtils.serializeToJSON(data),
				IDeserializationFormat.asPlainText(),
				ServiceClientUris.Legacy.getProject("pre-commit", serverDetails, project, baseCommit
						.toServiceCallFormat())));
	}

	/**
	 * Uses the same "pre-commit" project resource as the upload, without a commit segment, and
	 * reads the result as an XML FindingDelta.
	 */
	public FindingDelta getPreCommitResult(ServerDetails serverDetails, String project)
			throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(serverDetails),
				HttpRequest.get(IDeserializationFormat.fromXml(FindingDelta.class),
						ServiceClientUris.Legacy.getProject("pre-commit", serverDetails, project)));
	}

	public Set<ELanguage> getLanguagesForProject(String projectIdOrAlias, ServerDetails serverDetails)
			throws ServiceCallException {
		ELanguage[] languages = HttpRequest.withHttpClient(getHttpClient(serverDetails),
				HttpRequest.get(IDeserializationFormat.fromXml(ELanguage[].class),
						ServiceClientUris.Legacy.getGlobal("project-languages", serverDetails,
								Pair.createPair("project", projectIdOrAlias))));
		// A null reply gives an empty immutable set; otherwise duplicate languages collapse in the
		// HashSet.
		if (languages == null) {
			return Collections.emptySet();
		}
		return Sets.newHashSet(languages);
	}

	@Override
	public Set<String> getFileExtensionsForProject(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		int apiVersion = getLegacyServiceAPIInfo(serverDetails).getApiVersion();
		// Servers at API version 7 or lower are not asked at all, so an empty set can mean
		// "unsupported" as well as "none".
		if (apiVersion <= EServiceApiVersion.VERSION_7.getVersionNumber()) {
			return Collections.emptySet();
		}
		List<String> extensions = HttpRequest
				.withHttpClient(getHttpClient(serverDetails),
						HttpRequest.get(IDeserializationFormat.fromJsonList(String.class),
								ServiceClientUris
										.getProject("file-extensions", serverDetails, projectName)));

		if (extensions == null) {
			return Collections.emptySet();
		}
		// Copies the list into a mutable set, which removes duplicates.
		return new HashSet<>(extensions);
	}

	public List<CommitDescriptor> getCommitsForRevision(
			String projectIdOrAlias, ServerDetails serverDetails, String revision)
			throws ServiceCallException {
		// The revision string is a path segment of the legacy endpoint, and the reply is read as
		// an XML list.
		List<CommitDescriptor> commits = HttpRequest.withHttpClient(getHttpClient(serverDetails),
				HttpRequest.get(IDeserializationFormat.fromXml(List.class),
						ServiceClientUris.Legacy.getProject(
								"repository-timestamp-by-revision", serverDetails,
								projectIdOrAlias, revision)));
		// A null reply becomes an empty list, so callers never get null here.
		if(commits == null) {
			return Collections.emptyList();
		}
		return commits;
	}

	/**
	 * Reads the server-wide pre-commit limits from the legacy global endpoint as XML.
	 */
	public PreCommitServerLimits getPreCommitServerLimits(ServerDetails serverDetails) throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(serverDetails),
				HttpRequest.get(IDeserializationFormat.fromXml(PreCommitServerLimits.class),
						ServiceClientUris.Legacy.getGlobal("pre-commit-server-limits", serverDetails)));
	}

	/**
	 * Reads the project's baseline names as an XML string array; unlike the set and list methods,
	 * this one passes the reply through without a null check.
	 */
	public String[] getBaselines(String projectIdOrAlias, ServerDetails serverDetails) throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(serverDetails),
				HttpRequest.get(IDeserializationFormat.fromXml(String[].class),
						ServiceClientUris.Legacy.getProject("baselines", serverDetails, projectIdOrAlias)));
	}
}
