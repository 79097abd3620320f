package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;

import java.net.URI;

/** The server does not know a project. */
public class ProjectNotFoundNotification implements INotification<ProjectNotFoundNotification> {

	/** The server's URL. */
	private final URI serverUrl;

	/** The project. */
	private final String projectId;

	/** Constructor. */
	public ProjectNotFoundNotification(URI serverUrl, String projectId) {
		this.serverUrl = serverUrl;
		this.projectId = projectId;
	}

	/** Returns the server's URL. */
	public URI getServerUrl() {
		return serverUrl;
	}

	/** Returns the project. */
	public String getProjectId() {
		return projectId;
	}

	/** {@inheritDoc} */
	@Override
	public void reportTo(NotificationServiceBase service) {
		service.reportProjectNotFound(this);
	}
}
