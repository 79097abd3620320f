/*
 * Carries no data, since the condition concerns the whole configuration rather than one resource;
 * reportTo only routes it to the service's reportNoServerConfigured method.
 */
package com.melnevo.ide.commons.notification.impl.legacy;

import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;

/** No server is configured. */
public class NoServersConfiguredNotification implements INotification<NoServersConfiguredNotification> {

	/** Constructor. */
	public NoServersConfiguredNotification() {
	}

	/** {@inheritDoc} */
	@Override
	public void reportTo(NotificationServiceBase service) {
		service.reportNoServerConfigured(this);
	}
}
