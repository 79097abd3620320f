package com.melnevo.commons.links;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.engine.service.shared.client.ServiceClientUris;

/**
 * Provides links to the Melnevo UI relative to a given {@link PublicProjectId}.
 */
public class MelnevoProjectLinkProvider extends MelnevoLinkProvider {

	/**
	 * Every link method calls toString() on this, so it must be non-null for links to be created.
	 */
	protected final PublicProjectId projectId;

	public MelnevoProjectLinkProvider(String baseUrl, PublicProjectId projectId) {
		super(baseUrl);
		this.projectId = projectId;
	}

	/**
	 * Creates the link to the finding list for the difference between given first and
	 * last commit.
	 */
	public String createDeltaPerspectiveLink(CommitDescriptor firstCommit, CommitDescriptor lastCommit,
											 boolean mergeRequestMode) {
		// Both commits must be non-null because each is converted to its service-call format.
		String result = baseUrl + "delta.html#findings/"
				+ ServiceUtils.encodePathSegment(projectId.toString())
				+ ServiceClientUris.createOptionString("from", firstCommit.toServiceCallFormat(), "to",
				lastCommit.toServiceCallFormat());

		if (mergeRequestMode) {
			// Added only in merge request mode, after the from/to options.
			result += "&showMergeFindings=true";
		}
		return result;
	}

	/**
	 * Create the link to the given merge request details.
	 */
	public String createMergeRequestDetailsLink(MergeRequestIdentifier mergeRequestId) {
		// The project id and the merge request id are encoded as separate path segments joined by
		// '/'.
		return baseUrl + "activity.html#merge-requests/" + ServiceUtils
				.encodePathSegment(projectId.toString()) + "/" + ServiceUtils
				.encodePathSegment(mergeRequestId.toString());
	}

	/**
	 * Create the link to the given issue
	 */
	public String createIssuePerspectiveLink(String issueId, boolean hideResolvedFindingsInLink) {
		// The issue id is encoded as a query parameter. The hide flag is appended only when it is
		// true.
		String link = baseUrl + "activity.html#issues/"
				+ ServiceUtils.encodePathSegment(projectId.toString())
				+ "/?action=view&id=" + ServiceUtils.encodeQueryParameter(issueId);
		if (hideResolvedFindingsInLink) {
			link += "&hideResolvedFindings=true";
		}
		return link;
	}
}
