package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;

/** An error or warning of the pre-commit analysis. */
public class PreCommitErrorNotification implements INotification<PreCommitErrorNotification> {

	/** The kind of error. */
	private final String type;

	/** The message for the user. */
	private final String message;

	/** Whether the error invalidates the results (else it is a warning). */
	private final boolean error;

	/** Constructor. */
	public PreCommitErrorNotification(String type, String message, boolean error) {
		this.type = type;
		this.message = message;
		this.error = error;
	}

	/** Returns the kind of error. */
	public String getType() {
		return type;
	}

	/** Returns the message for the user. */
	public String getMessage() {
		return message;
	}

	/** Returns whether the error invalidates the results (else it is a warning). */
	public boolean isError() {
		return error;
	}

	/** {@inheritDoc} */
	@Override
	public void reportTo(NotificationServiceBase service) {
		service.reportPreCommitError(this);
	}
}
