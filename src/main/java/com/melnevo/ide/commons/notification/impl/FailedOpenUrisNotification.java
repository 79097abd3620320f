package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;

import java.net.URI;
import java.util.Collection;
import java.util.stream.Collectors;

/** Some URIs could not be opened in the browser. */
public class FailedOpenUrisNotification implements INotification<FailedOpenUrisNotification> {

	/** The URIs that failed. */
	private final Collection<URI> failedUris;

	/** Constructor. */
	public FailedOpenUrisNotification(Collection<URI> failedUris) {
		this.failedUris = failedUris;
	}

	/** Returns the failed URIs, one per line. */
	public String getFailedUrisFormatted() {
		return failedUris.stream().map(URI::toString).collect(Collectors.joining("\n"));
	}

	/** {@inheritDoc} */
	@Override
	public void reportTo(NotificationServiceBase service) {
		service.reportFailedOpenUris(this);
	}
}
