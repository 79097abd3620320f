package com.melnevo.ide.commons.notification;

import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;

/**
 * A message for the user, which a notification service reports in the IDE's own way.
 *
 * @param <N> the notification's own type
 */
public interface INotification<N extends INotification<N>> {

	/** Hands this notification to the service's report method for its type. */
	void reportTo(NotificationServiceBase service);
}
