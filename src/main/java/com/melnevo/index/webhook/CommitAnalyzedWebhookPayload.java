package com.melnevo.index.webhook;

import com.melnevo.index.tracking.FindingChurnCount;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * What the commit-analyzed webhook tells about a commit whose analysis is complete.
 *
 * @param project
 *            the public id of the project
 * @param commit
 *            the commit ({@code BRANCH:TIMESTAMP})
 * @param revision
 *            the revision in the repository, or null if it is unknown
 * @param findingChurnCount
 *            how the findings changed with the commit
 */
public record CommitAnalyzedWebhookPayload(String project, String commit, @Nullable String revision,
		FindingChurnCount findingChurnCount) {

	/** Creates the payload. */
	public static CommitAnalyzedWebhookPayload from(PublicProjectId projectId, CommitDescriptor commit,
			@Nullable String revision, FindingChurnCount findingChurnCount) {
		return new CommitAnalyzedWebhookPayload(projectId.toString(), commit.toServiceCallFormat(), revision,
				findingChurnCount);
	}
}
