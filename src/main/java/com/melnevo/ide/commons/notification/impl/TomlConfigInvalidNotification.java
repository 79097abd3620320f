package com.melnevo.ide.commons.notification.impl;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;

/** A TOML configuration is invalid. */
public class TomlConfigInvalidNotification implements INotification<TomlConfigInvalidNotification> {

	/** The mapping root. */
	private final ResourceReference mappingRoot;

	/** What is wrong. */
	private final String details;

	/** Constructor. */
	public TomlConfigInvalidNotification(ResourceReference mappingRoot, String details) {
		this.mappingRoot = mappingRoot;
		this.details = details;
	}

	/** Returns the mapping root. */
	public ResourceReference getMappingRoot() {
		return mappingRoot;
	}

	/** Returns What is wrong. */
	public String getDetails() {
		return details;
	}

	/** {@inheritDoc} */
	@Override
	public void reportTo(NotificationServiceBase service) {
		service.reportTomlConfigInvalid(this);
	}
}
