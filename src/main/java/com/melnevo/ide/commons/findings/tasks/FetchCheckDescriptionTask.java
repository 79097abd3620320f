/*
 * Asks the server that a finding came from for the description of the finding's check. It shows
 * the description if the server returns one. If the server returns none, it shows a "not found"
 * notification instead. If the call fails with a service error, it logs the error and shows a
 * connection error.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.ICheckDescriptionService;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Fetches the description of a finding's check from the finding's server and shows it. */
public class FetchCheckDescriptionTask extends TaskBase {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The registry of the services used. */
	private final IServiceRegistry serviceRegistry;

	/** The finding whose check is described. */
	private final Finding finding;

	/** Constructor. */
	public FetchCheckDescriptionTask(IServiceRegistry serviceRegistry, Finding finding) {
		super(FetchCheckDescriptionTask.class, "Loading check description");
		this.serviceRegistry = serviceRegistry;
		this.finding = finding;
	}

	/** {@inheritDoc} */
	@Override
	protected void run() {
		String checkName = finding.getCheckName();
		// The server is looked up by the name stored in the finding's remote reference, so the
		// description comes from the server that reported the finding.
		NamedServerDetails server = serviceRegistry.getService(IMelnevoServerManager.class)
				.getServer(finding.getRemoteResource().getServer());
		try {
			String description = serviceRegistry.getService(IMelnevoConnectorService.class)
					.getCheckDescription(server, checkName);
			// A null description means the server has none for this check; the notification is
			// shown regardless of the cancel check.
			if (description == null) {
				serviceRegistry.getService(INotificationService.class)
						.showNotification(Notifications.checkDescriptionNotFound(checkName));
			} else if (!isCancelRequested()) {
				// Only the description display is skipped when cancellation was requested during
				// the server call.
				serviceRegistry.getService(ICheckDescriptionService.class).showDescription(checkName, description);
			}
		} catch (ServiceCallException e) {
			// The exception is handled here and not rethrown, so a failed call ends the task after
			// the user sees the message.
			LOGGER.catching(e);
			serviceRegistry.getService(INotificationService.class).showConnectionError(e.getMessage());
		}
	}
}
