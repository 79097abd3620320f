package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;

import java.net.URI;

/** The server does not know a branch. */
public class MelnevoBranchNotFoundNotification implements INotification<MelnevoBranchNotFoundNotification> {

	/** The server's URL. */
	private final URI serverUrl;

	/** The project. */
	private final String projectId;

	/** The branch. */
	private final String branch;

	/** Constructor. */
	public MelnevoBranchNotFoundNotification(URI serverUrl, String projectId, String branch) {
		this.serverUrl = serverUrl;
		this.projectId = projectId;
		this.branch = branch;
	}

	/** Returns the server's URL. */
	public URI getServerUrl() {
		return serverUrl;
	}

	/** Returns the project. */
	public String getProjectId() {
		return projectId;
	}

	/** Returns the branch. */
	public String getBranch() {
		return branch;
	}

	/** {@inheritDoc} */
	@Override
	public void reportTo(NotificationServiceBase service) {
		service.reportMelnevoBranchNotFound(this);
	}
}
