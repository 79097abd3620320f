package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;

import java.net.URI;

/** The configured server's URL was not found. */
public class ServerUrlNotFoundNotification implements INotification<ServerUrlNotFoundNotification> {

	/** The server's URL. */
	private final URI serverUrl;

	/** Constructor. */
	public ServerUrlNotFoundNotification(URI serverUrl) {
		this.serverUrl = serverUrl;
	}

	/** Returns the server's URL. */
	public URI getServerUrl() {
		return serverUrl;
	}

	/** {@inheritDoc} */
	@Override
	public void reportTo(NotificationServiceBase service) {
		service.reportServerUrlNotFound(this);
	}
}
