/*
 * Carries the mapping root of a project with no Melnevo configuration; reportTo passes it to the
 * service's matching abstract report method, which an IDE-specific subclass implements.
 */
package com.melnevo.ide.commons.notification.impl.legacy;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;

/** A project has no Melnevo configuration. */
public class MappingRootNotConfiguredNotification implements INotification<MappingRootNotConfiguredNotification> {

	/** The mapping root. */
	private final ResourceReference mappingRoot;

	/** Constructor. */
	public MappingRootNotConfiguredNotification(ResourceReference mappingRoot) {
		// Kept as given; the getter hands this same reference to the report method.
		this.mappingRoot = mappingRoot;
	}

	/** Returns the mapping root. */
	public ResourceReference getMappingRoot() {
		return mappingRoot;
	}

	/** {@inheritDoc} */
	@Override
	public void reportTo(NotificationServiceBase service) {
		service.reportMappingRootNotConfigured(this);
	}
}
