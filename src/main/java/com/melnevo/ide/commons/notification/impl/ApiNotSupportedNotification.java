package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;

import java.net.URI;

/** The server does not support an API that the plug-in calls. */
public class ApiNotSupportedNotification implements INotification<ApiNotSupportedNotification> {

	/** The server's URL. */
	private final URI serverUrl;

	/** The lowest server version that supports the API. */
	private final String lowestSupportedServerVersion;

	/** The message for the user. */
	private final String message;

	/** Constructor. */
	public ApiNotSupportedNotification(URI serverUrl, String lowestSupportedServerVersion, String message) {
		this.serverUrl = serverUrl;
		this.lowestSupportedServerVersion = lowestSupportedServerVersion;
		this.message = message;
	}

	/** Returns the server's URL. */
	public URI getServerUrl() {
		return serverUrl;
	}

	/** Returns the lowest server version that supports the API. */
	public String getLowestSupportedServerVersion() {
		return lowestSupportedServerVersion;
	}

	/** Returns the message for the user. */
	public String getMessage() {
		return message;
	}

	/** {@inheritDoc} */
	@Override
	public void reportTo(NotificationServiceBase service) {
		service.reportApiNotSupported(this);
	}
}
