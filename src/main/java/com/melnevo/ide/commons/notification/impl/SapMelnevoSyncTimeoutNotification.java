package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;

/** Syncing an SAP system with Melnevo timed out. */
public class SapMelnevoSyncTimeoutNotification implements INotification<SapMelnevoSyncTimeoutNotification> {

	/** The SAP system. */
	private final String sapSystemId;

	/** Constructor. */
	public SapMelnevoSyncTimeoutNotification(String sapSystemId) {
		this.sapSystemId = sapSystemId;
	}

	/** Returns the sAP system. */
	public String getSapSystemId() {
		return sapSystemId;
	}

	/** {@inheritDoc} */
	@Override
	public void reportTo(NotificationServiceBase service) {
		service.reportSapMelnevoSyncTimeout(this);
	}
}
