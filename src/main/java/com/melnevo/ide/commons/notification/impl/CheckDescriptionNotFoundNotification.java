package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;

/** No description was found for a check. */
public class CheckDescriptionNotFoundNotification implements INotification<CheckDescriptionNotFoundNotification> {

	/** The check's ID or name. */
	private final String checkId;

	/** Constructor. */
	public CheckDescriptionNotFoundNotification(String checkId) {
		this.checkId = checkId;
	}

	/** Returns the check's ID or name. */
	public String getCheckId() {
		return checkId;
	}

	/** {@inheritDoc} */
	@Override
	public void reportTo(NotificationServiceBase service) {
		service.reportCheckDescriptionNotFound(this);
	}
}
