package com.melnevo.index.external.status;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * The processing status of the external analysis data (uploaded reports) of a commit: the partitions seen, the
 * processing steps so far, whether one of them succeeded (done), how many failed and whether the latest failed.
 */
public class ExternalAnalysisStatusInfo implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The commit. */
	private final CommitDescriptor commit;

	/** Whether a processing step succeeded. */
	private boolean done;

	/** The number of failed processing steps. */
	private int failedStepCount;

	/** Whether the latest processing step failed. */
	private boolean failed;

	/** The partitions of the commit's reports. */
	private final TreeSet<String> partitions = new TreeSet<>();

	/** The processing steps, oldest first. */
	private final ArrayList<ExternalAnalysisProcessingStepInfo> processingSteps = new ArrayList<>();

	/** Creates the status. */
	public ExternalAnalysisStatusInfo(CommitDescriptor commit, boolean done, int failedStepCount, boolean failed) {
		this.commit = commit;
		this.done = done;
		this.failedStepCount = failedStepCount;
		this.failed = failed;
	}

	/** Returns a copy of the given status, or the supplied status if there is none. */
	public static ExternalAnalysisStatusInfo copy(ExternalAnalysisStatusInfo status,
			Supplier<ExternalAnalysisStatusInfo> fallback) {
		if (status == null) {
			return fallback.get();
		}
		ExternalAnalysisStatusInfo copy = new ExternalAnalysisStatusInfo(status.commit, status.done,
				status.failedStepCount, status.failed);
		copy.partitions.addAll(status.partitions);
		copy.processingSteps.addAll(status.processingSteps);
		return copy;
	}

	/** Adds partitions. */
	public void addPartitions(Collection<String> partitions) {
		this.partitions.addAll(partitions);
	}

	/** Adds a processing step and updates the state by its success. */
	public void addProcessingStep(ExternalAnalysisProcessingStepInfo step) {
		processingSteps.add(step);
		done |= step.isSuccess();
		failed = !step.isSuccess();
		if (failed) {
			failedStepCount++;
		}
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns e.g. {@code main:1000 done, 0 failed steps, partitions [p], steps [QUEUED [Formats: SARIF]]}. */
	@Override
	public String toString() {
		return commit + (done ? " done" : " not done") + (failed ? ", failed" : "") + ", " + failedStepCount
				+ " failed steps, partitions " + partitions + ", steps " + processingSteps;
	}
}
