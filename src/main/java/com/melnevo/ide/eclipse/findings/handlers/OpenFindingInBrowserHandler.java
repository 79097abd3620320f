/*
 * Builds the findings detail link of the selected finding from its server's URL, its project and,
 * if known, its branch, and opens it in the external browser. The server's URL comes from the
 * server manager by the name or URL stored in the finding's remote reference; a failure to open
 * the browser is reported as a notification instead of being thrown.
 */
package com.melnevo.ide.eclipse.findings.handlers;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.eclipse.util.handlers.AdaptingSelectionHandlerBase;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.List;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;

/** Opens the selected finding's details page of its server in the external browser. */
public class OpenFindingInBrowserHandler {

	/** Opens the finding's page. */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) Finding finding, IServiceRegistry serviceRegistry) {
		RemoteResourceReference remote = finding.getRemoteResource();
		String serverUrl = serviceRegistry.getService(IMelnevoServerManager.class).getServer(remote.getServer())
				.getUrl();
		// Without a branch the link provider gets no commit; with one, the link refers to the
		// latest commit on that branch.
		CommitDescriptor commit = remote.getBranch() == null ? null
				: CommitDescriptor.latestOnBranch(remote.getBranch());
		URI uri = URI.create(new MelnevoCommitLinkProvider(serverUrl, new PublicProjectId(remote.getProject()), commit)
				.createFindingsDetailLink(finding.getId()));
		try {
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(uri.toURL());
		} catch (PartInitException | MalformedURLException e) {
			// The notification is given the one link that could not be opened.
			serviceRegistry.getService(INotificationService.class)
					.showNotification(Notifications.failedOpenUris(List.of(uri)));
		}
	}

	/** Adapter handler that runs when another selection adapts to a {@link Finding}. */
	public static class AdaptingHandler extends AdaptingSelectionHandlerBase<Finding> {

		/** Constructor. */
		public AdaptingHandler() {
			super(OpenFindingInBrowserHandler.class, Finding.class);
		}
	}
}
