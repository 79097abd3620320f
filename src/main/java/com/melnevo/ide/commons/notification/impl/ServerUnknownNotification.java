package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;

/** A mapping names a server that is not configured. */
public class ServerUnknownNotification implements INotification<ServerUnknownNotification> {

	/** The mapping root, or <code>null</code>. */
	private final ResourceReference mappingRoot;

	/** The unknown server's URL. */
	private final String serverUrl;

	/** Constructor. */
	public ServerUnknownNotification(ResourceReference mappingRoot, String serverUrl) {
		this.mappingRoot = mappingRoot;
		this.serverUrl = serverUrl;
	}

	/** Returns the mapping root, or <code>null</code>. */
	public ResourceReference getMappingRoot() {
		return mappingRoot;
	}

	/** Returns the unknown server's URL. */
	public String getServerUrl() {
		return serverUrl;
	}

	/** {@inheritDoc} */
	@Override
	public void reportTo(NotificationServiceBase service) {
		service.reportServerUnknown(this);
	}
}
