package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;

/** A resource lies outside every project with Melnevo enabled. */
public class ResourceOutsideMappingRootNotification implements INotification<ResourceOutsideMappingRootNotification> {

	/** The resource. */
	private final ResourceReference resource;

	/** Constructor. */
	public ResourceOutsideMappingRootNotification(ResourceReference resource) {
		this.resource = resource;
	}

	/** Returns the resource. */
	public ResourceReference getResource() {
		return resource;
	}

	/** {@inheritDoc} */
	@Override
	public void reportTo(NotificationServiceBase service) {
		service.reportResourceOutsideMappingRoot(this);
	}
}
