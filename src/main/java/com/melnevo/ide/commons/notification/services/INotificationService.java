package com.melnevo.ide.commons.notification.services;

import com.melnevo.ide.commons.mappings.MappingResult;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.notification.INotification;

/** Shows notifications to the user. */
public interface INotificationService {

	/** Why something was done that may need to tell the user of a problem. */
	enum ECause {
		/** The user asked for it: every problem is shown. */
		USER_REQUEST,
		/** The IDE did it on its own (e.g. an editor was opened): a problem is shown once only. */
		AUTOMATIC
	}

	/** Shows the given notification. */
	void showNotification(INotification<?> notification);

	/** Shows a connection error with the given message. */
	void showConnectionError(String message);

	/** Shows why the resource could not be mapped. */
	void showFailedMappingMessage(ECause cause, IPhysicalResource resource, MappingResult result);

	/** Shows a warning that the user can act on. */
	void reportUserFriendlyWarning(String message);
}
