package com.melnevo.index.ai.merge_request.response;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * What the AI answered in a review run of a merge request.
 *
 * @param summary the review summary that is posted on the merge request
 */
@NullMarked
@IndexValueClass(containedInBackup = true)
public record AiReviewResponse(String summary) implements Serializable {

	/** Stored as part of review entries, so changing this makes stored entries unreadable. */
	@Serial
	private static final long serialVersionUID = 1L;
}
