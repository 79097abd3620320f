package com.melnevo.commons.links;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.engine.service.shared.client.ServiceClientUris;

/**
 * Provides links to the Melnevo UI relative to a given {@link PublicProjectId} and
 * {@link CommitDescriptor} commit.
 */
public class MelnevoCommitLinkProvider extends MelnevoProjectLinkProvider {

	/**
	 * May be null. The links then leave out the "t" option instead of failing.
	 */
	private final CommitDescriptor commit;

	public MelnevoCommitLinkProvider(String baseUrl, PublicProjectId projectId, CommitDescriptor commit) {
		super(baseUrl, projectId);
		this.commit = commit;
	}

	/** Create the link to the finding matching given finding id. */
	public String createFindingsDetailLink(String findingId) {
		// The project id is encoded as a single path segment. The finding id, and the commit if
		// one is set, go into the option string.
		return baseUrl + "findings.html#details/" + ServiceUtils.encodePathSegment(projectId.toString())
				+ createIdOptionString(findingId);
	}

	/** Creates a partial URL which forwards to the details of a specific commit. */
	public String createCommitDetailsLink() {
		return baseUrl + "activity.html#details/" + ServiceUtils.encodePathSegment(projectId.toString())
				+ createOptionString();
	}

	/** Creates the timestamp option string or an empty string if there is no timestamp */
	private String createOptionString() {
		if (commit == null) {
			return "";
		}
		// The "t" option carries the commit in its service-call format.
		return ServiceClientUris.createOptionString("t", commit.toServiceCallFormat());
	}

	/** Creates the option string for the finding id and, if a commit is set, its timestamp. */
	private String createIdOptionString(String findingId) {
		if (commit == null) {
			return ServiceClientUris.createOptionString("id", findingId);
		}
		return ServiceClientUris.createOptionString("id", findingId, "t", commit.toServiceCallFormat());
	}
}
