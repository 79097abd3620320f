package com.melnevo.index.ai.merge_request;

import com.melnevo.index.ai.merge_request.response.AiReviewResponse;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * The persisted outcome of one AI review run on a merge request: the response, timing metrics, the source-side
 * commit it was evaluated against, the ids of the posted artifacts, which agents ran, what each step cost, and who
 * triggered the run.
 *
 * @param startTimestamp      the instant the review run started, in milliseconds since epoch
 * @param endTimestamp        the instant the review run finished, in milliseconds since epoch
 * @param sourceHead          the head of the MR's source branch at the time the review ran
 * @param triggerCommentId    the id of the comment that triggered this run, or {@code 0} if the run was not
 *                            triggered by a comment
 * @param ackReactionId       the id of the reaction posted on the triggering comment, or {@code 0}
 * @param summaryNoteId       the id of the posted summary note, or {@code 0}
 * @param postedDiscussionIds the ids of the posted discussion threads
 * @param triggeredBy         the user who triggered the run
 * @param agentsRun           the review agents of the run
 * @param failedAgentNames    the names of the agents that failed during the run
 * @param stepCosts           the costs accrued during the run, one entry per step
 */
@NullMarked
@IndexValueClass(containedInBackup = true)
public record AiMergeRequestReviewEntry(
		AiReviewResponse response,
		long startTimestamp,
		long endTimestamp,
		String sourceHead,
		long triggerCommentId,
		long ackReactionId,
		long summaryNoteId,
		List<String> postedDiscussionIds,
		String triggeredBy,
		List<ReviewAgentAttribution> agentsRun,
		List<String> failedAgentNames,
		List<AiReviewStepCost> stepCosts
) implements Serializable {

	/**
	 * Entries are serialized into the index and its backups, so changing this value makes
	 * previously stored entries unreadable.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Sentinel artifact id meaning "nothing was posted for this slot".
	 */
	public static final long NO_ARTIFACT_ID = 0L;

	/**
	 * A review agent as it appeared in a run.
	 *
	 * @param id   the agent's id
	 * @param name the agent's display name
	 */
	@IndexValueClass(containedInBackup = true)
	public record ReviewAgentAttribution(String id, String name) implements Serializable {

		/**
		 * This record is serialized as part of each entry, so the same versioning rule applies
		 * here.
		 */
		@Serial
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Creates an entry without trigger comment, reaction and posted artifacts.
	 */
	public AiMergeRequestReviewEntry(AiReviewResponse response, long startTimestamp, long endTimestamp,
									 String sourceHead, String triggeredBy,
									 List<ReviewAgentAttribution> agentsRun, List<String> failedAgentNames,
									 List<AiReviewStepCost> stepCosts) {
		// Zero for all three ids and no discussions, so entries built this way report false from
		// both triggeredFromCcp and hasPostedArtifacts.
		this(response, startTimestamp, endTimestamp, sourceHead, NO_ARTIFACT_ID, NO_ARTIFACT_ID, NO_ARTIFACT_ID,
				List.of(), triggeredBy, agentsRun, failedAgentNames, stepCosts);
	}

	/**
	 * The total cost the run accrued, summed over {@link #stepCosts()}.
	 */
	public double totalCost() {
		// Computed on each call rather than stored as a component, so it cannot drift from
		// stepCosts.
		return AiReviewStepCost.totalCost(stepCosts);
	}

	/**
	 * Whether the run was triggered by a comment.
	 */
	public boolean triggeredFromCcp() {
		// Only the trigger comment id decides this; the reaction id is not considered.
		return triggerCommentId != NO_ARTIFACT_ID;
	}

	/**
	 * Whether the run posted a summary note or at least one discussion thread.
	 */
	public boolean hasPostedArtifacts() {
		// An acknowledgement reaction alone does not count as a posted artifact.
		return summaryNoteId != NO_ARTIFACT_ID || !postedDiscussionIds.isEmpty();
	}
}
