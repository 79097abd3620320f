package com.melnevo.index.external.status;

import java.io.Serializable;
import java.util.ArrayList;

/** One processing step of the external analysis data of a commit: its status, success and messages. */
public class ExternalAnalysisProcessingStepInfo implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The status the step left the data in. */
	private final EExternalAnalysisProcessingStatus status;

	/** Whether the step succeeded. */
	private final boolean success;

	/** The messages of the step. */
	private final ArrayList<String> messages = new ArrayList<>();

	/** Creates the step info. */
	public ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus status, boolean success) {
		this.status = status;
		this.success = success;
	}

	/** Returns whether the step succeeded. */
	public boolean isSuccess() {
		return success;
	}

	/** Adds a message. */
	public void addMessage(String message) {
		messages.add(message);
	}

	/** Returns e.g. {@code QUEUED [Formats: SARIF]}. */
	@Override
	public String toString() {
		return status + " " + messages;
	}
}
