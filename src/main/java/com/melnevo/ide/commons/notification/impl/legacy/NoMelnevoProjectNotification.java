package com.melnevo.ide.commons.notification.impl.legacy;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;

/** A project's mapping names no Melnevo project. */
public class NoMelnevoProjectNotification implements INotification<NoMelnevoProjectNotification> {

	/** The mapping root. */
	private final ResourceReference mappingRoot;

	/** Constructor. */
	public NoMelnevoProjectNotification(ResourceReference mappingRoot) {
		this.mappingRoot = mappingRoot;
	}

	/** Returns the mapping root. */
	public ResourceReference getMappingRoot() {
		return mappingRoot;
	}

	/** {@inheritDoc} */
	@Override
	public void reportTo(NotificationServiceBase service) {
		service.reportNoMelnevoProject(this);
	}
}
