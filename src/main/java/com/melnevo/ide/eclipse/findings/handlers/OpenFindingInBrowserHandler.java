package com.melnevo.ide.eclipse.findings.handlers;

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
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Opens the selected finding's details page of its server in the external browser. */
public class OpenFindingInBrowserHandler {

	/** Opens the finding's page. */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) Finding finding, IServiceRegistry serviceRegistry) {
		RemoteResourceReference remote = finding.getRemoteResource();
		String serverUrl = serviceRegistry.getService(IMelnevoServerManager.class).getServer(remote.getServer())
				.getUrl();
		URI uri = URI.create(StringUtils.ensureEndsWith(serverUrl, "/") + "findings/"
				+ ServiceUtils.encodePathSegment(remote.getProject()) + "/"
				+ ServiceUtils.encodePathSegment(finding.getId()));
		try {
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(uri.toURL());
		} catch (PartInitException | MalformedURLException e) {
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
