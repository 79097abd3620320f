package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;
import com.melnevo.ide.commons.util.MelnevoVersion;

import java.net.URI;

/** The server is newer than the plug-in. */
public class HigherServerVersionWarningNotification implements INotification<HigherServerVersionWarningNotification> {

	/** The server's URL. */
	private final URI serverUrl;

	/** The server's version. */
	private final MelnevoVersion serverVersion;

	/** The plug-in's version. */
	private final MelnevoVersion pluginVersion;

	/** Constructor. */
	public HigherServerVersionWarningNotification(URI serverUrl, MelnevoVersion serverVersion, MelnevoVersion pluginVersion) {
		this.serverUrl = serverUrl;
		this.serverVersion = serverVersion;
		this.pluginVersion = pluginVersion;
	}

	/** Returns the server's URL. */
	public URI getServerUrl() {
		return serverUrl;
	}

	/** Returns the server's version. */
	public MelnevoVersion getServerVersion() {
		return serverVersion;
	}

	/** Returns the plug-in's version. */
	public MelnevoVersion getPluginVersion() {
		return pluginVersion;
	}

	/** {@inheritDoc} */
	@Override
	public void reportTo(NotificationServiceBase service) {
		service.reportHigherServerVersionWarning(this);
	}
}
