package com.melnevo.index.ai.merge_request;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * The cost that one step of an AI review run accrued.
 *
 * @param stepName the name of the step
 * @param cost     the cost of the step
 */
@NullMarked
@IndexValueClass(containedInBackup = true)
public record AiReviewStepCost(String stepName, double cost) implements Serializable {

	/** Stored as part of review entries, so changing this makes stored entries unreadable. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** Returns the sum of the costs of the given steps. */
	public static double totalCost(List<AiReviewStepCost> stepCosts) {
		return stepCosts.stream().mapToDouble(AiReviewStepCost::cost).sum();
	}
}
