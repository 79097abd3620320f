package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;
import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;

/** A server could not be used: unreachable, refused the credentials, or the like. */
public class ConnectionErrorNotification implements INotification<ConnectionErrorNotification> {

	/** The message for the user. */
	private final String message;

	/** Constructor for a server and the state that it was found in. */
	public ConnectionErrorNotification(URI server, EMelnevoServerState state) {
		this(server + ": " + state.getDescription());
	}

	/** Constructor for a message. */
	public ConnectionErrorNotification(String message) {
		this.message = message;
	}

	/** Returns the message for the user. */
	public String getMessage() {
		return message;
	}

	/** {@inheritDoc} */
	@Override
	public void reportTo(NotificationServiceBase service) {
		service.reportConnectionError(this);
	}
}
