/*
 * Carries the local resource that no mapping covers; reportTo hands it to the service's matching
 * report method, where each IDE's subclass decides how it is shown.
 */
package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;

/** No mapping covers a local resource. */
public class NoMappingFoundNotification implements INotification<NoMappingFoundNotification> {

	/** The resource. */
	private final ResourceReference resource;

	/** Constructor. */
	public NoMappingFoundNotification(ResourceReference resource) {
		this.resource = resource;
	}

	/** Returns the resource. */
	public ResourceReference getResource() {
		return resource;
	}

	/** {@inheritDoc} */
	@Override
	public void reportTo(NotificationServiceBase service) {
		// The method is chosen by this class's type, so showNotification needs no type checks.
		service.reportNoMappingFound(this);
	}
}
