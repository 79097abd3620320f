/*
 * Flags a selected finding on its server in a background task and, only if that call succeeds,
 * schedules a fresh fetch of findings for each workspace file at the finding's local location.
 * Subclasses only choose the blacklist type passed to the constructor; the flagging, the error
 * handling and the refetch are shared here. The connector, server manager and notification service
 * are looked up from the injected registry when the task runs, not when the command fires.
 */
package com.melnevo.ide.eclipse.findings.handlers;

import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.eclipse.model.EclipseResource;

import java.util.Arrays;

import javax.inject.Named;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * Base of the handlers that flag the selected {@link Finding} on its server (as tolerated or false positive) and
 * then fetch the findings of its file anew, so that its marker goes.
 */
public abstract class FlagFindingHandlerBase {

	/** How the finding is flagged. */
	private final EFindingBlacklistType type;

	/** Constructor. */
	protected FlagFindingHandlerBase(EFindingBlacklistType type) {
		this.type = type;
	}

	/** Flags the finding in the background. */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) Finding finding, IServiceRegistry serviceRegistry) {
		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		taskExecutor.execute(new TaskBase(finding.getId(), "Flagging finding") {

			@Override
			protected void run() {
				RemoteResourceReference remote = finding.getRemoteResource();
				try {
					// The server is looked up by the server name or URL kept in the remote
					// reference, and the reference's project and branch tell the server which
					// finding list to change.
					serviceRegistry.getService(IMelnevoConnectorService.class).addFindingBlacklistInfo(
							serviceRegistry.getService(IMelnevoServerManager.class).getServer(remote.getServer()),
							new PublicProjectId(remote.getProject()), remote.getBranch(),
							new FindingBlacklistInfo(finding.getId(), type));
				} catch (ServiceCallException e) {
					// A failed call only shows a connection error; returning here skips the
					// refetch, so the finding's marker stays as it was.
					serviceRegistry.getService(INotificationService.class).showConnectionError(e.getMessage());
					return;
				}
				// One location can map to several workspace files, so each match gets its own
				// fetch task; with no match nothing is fetched.
				Arrays.stream(ResourcesPlugin.getWorkspace().getRoot()
						.findFilesForLocationURI(finding.getLocalResource().toUri()))
						.forEach(file -> taskExecutor.execute(new FetchFindingsTask(serviceRegistry,
								new EclipseResource(file), true, INotificationService.ECause.USER_REQUEST, false)));
			}
		});
	}
}
