/*
 * Sends a commit-analyzed webhook once analysis of a commit has finished. execute stops early when
 * shadow mode is enabled in global storage or when there is no scheduling commit. Otherwise
 * sendWebhook builds a payload from the project's public id, the commit, its revision and its
 * finding churn count, and hands it to WebhookSender together with the global server option index.
 * Failures of the webhook call itself are logged rather than thrown. Storage errors while reading
 * the churn count propagate, while a failed revision lookup only leaves the revision out of the
 * payload.
 */
package com.melnevo.index.webhook;

import org.solmerio.engine.service.shared.client.ServiceCallException;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.runtime.impl.rollback.PostRevisionAnalysisTriggerBase;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Triggers the post-commit webhook after the analysis for a commit is complete. */
public class CommitAnalyzedWebhookTrigger extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public void execute() throws StorageException, ExecutionCanceledException {
		// This check comes first, so in shadow mode no project index is opened and no webhook is
		// sent.
		if (ShadowModeOption.isShadowModeEnabled(openGlobalStorageSystem())) {
			LOGGER.atInfo().withMarker(LoggingUtils.INTERACTION)
					.log("Skipping post-commit webhook because shadow mode is enabled.");
			return;
		}

		CommitDescriptor commit = getSchedulingCommit();
		if (commit == null) {
			LOGGER.debug("No commit available for webhook trigger. Skipping.");
			return;
		}

		// A ServiceCallException is logged and swallowed so a failed webhook does not fail the
		// trigger; StorageException and ExecutionCanceledException still reach the caller.
		try {
			sendWebhook(commit);
		} catch (ServiceCallException e) {
			LOGGER.error("Failed to send post-commit webhook.", e);
		}
	}

	private void sendWebhook(CommitDescriptor commit) throws StorageException, ServiceCallException {
		PublicProjectId projectId = getPrimaryPublicId();

		FindingChurnCount findingChurnCount = getFindingChurnCount(commit);
		CommitAnalyzedWebhookPayload postCommitPayload = CommitAnalyzedWebhookPayload.from(projectId,
				commit, getRevision(commit), findingChurnCount
		);

		WebhookPayload<CommitAnalyzedWebhookPayload> payload = WebhookPayload.forCommitAnalyzed(postCommitPayload);

		// The server option index is opened only after the payload is fully built, and it is
		// passed to the sender as is.
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		WebhookSender.sendWebhook(serverOptionIndex, payload);
		LOGGER.atInfo().withMarker(LoggingUtils.INTERACTION)
				.log("Successfully sent post-commit webhook for commit {} in project {}.", commit, projectId);
	}

	private @NonNull FindingChurnCount getFindingChurnCount(CommitDescriptor commit) throws StorageException {
		FindingChurnCountIndex findingChurnCountIndex = openIndexInProject(FindingChurnCountIndex.class);

		FindingChurnCount findingChurnCount = findingChurnCountIndex.getEntry(commit);
		// A commit with no churn entry is reported with all five counts set to zero instead of
		// aborting the webhook.
		if (findingChurnCount == null) {
			findingChurnCount = new FindingChurnCount(commit, 0, 0, 0, 0, 0);
		}
		return findingChurnCount;
	}

	private @Nullable String getRevision(CommitDescriptor commit) {
		try {
			RepositoryLogIndex repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
			RepositoryLogEntryAggregate logEntry = repositoryLogIndex.getEntry(commit);
			// A commit missing from the repository log yields a null revision, the same result as
			// a storage failure below.
			if (logEntry == null) {
				return null;
			}
			return logEntry.getRevision();
		} catch (StorageException e) {
			LOGGER.warn("Failed to retrieve revision for commit {}. Sending webhook without revision.", commit, e);
			return null;
		}
	}

}
