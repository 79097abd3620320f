package com.melnevo.index.webhook;

/**
 * The body of a webhook call: the kind of event and its data.
 *
 * @param event
 *            the kind of event
 * @param data
 *            the event's data
 */
public record WebhookPayload<T>(String event, T data) {

	/** Returns the payload of the event that a commit was analyzed. */
	public static WebhookPayload<CommitAnalyzedWebhookPayload> forCommitAnalyzed(CommitAnalyzedWebhookPayload data) {
		return new WebhookPayload<>("COMMIT_ANALYZED", data);
	}
}
