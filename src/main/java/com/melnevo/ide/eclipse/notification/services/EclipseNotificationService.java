/*
 * Turns each kind of notification into an Eclipse dialog or popup, many of them with a link that
 * opens the matching preference or project property page. All report methods except the TOML one
 * build their UI inside a callback given to DisplayUtils.asyncExec, which supplies the display
 * whose active shell parents the dialog. Link callbacks are wrapped with SWT's
 * widgetSelectedAdapter. Server links open the global server preference page. Project links first
 * resolve the notification's resource to its containing project through the resolution service,
 * then open that project's property page. Pre-commit problems and browser failures are also
 * written to the plugin log.
 */
package com.melnevo.ide.eclipse.notification.services;

import static org.eclipse.swt.events.SelectionListener.widgetSelectedAdapter;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.impl.ApiNotSupportedNotification;
import com.melnevo.ide.commons.notification.impl.CheckDescriptionNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ConnectionErrorNotification;
import com.melnevo.ide.commons.notification.impl.FailedOpenUrisNotification;
import com.melnevo.ide.commons.notification.impl.HigherServerVersionWarningNotification;
import com.melnevo.ide.commons.notification.impl.NoMappingFoundNotification;
import com.melnevo.ide.commons.notification.impl.PreCommitErrorNotification;
import com.melnevo.ide.commons.notification.impl.ProjectNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.ResourceOutsideMappingRootNotification;
import com.melnevo.ide.commons.notification.impl.SapMelnevoSyncTimeoutNotification;
import com.melnevo.ide.commons.notification.impl.ServerUnknownNotification;
import com.melnevo.ide.commons.notification.impl.ServerUrlNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.MelnevoBranchNotFoundNotification;
import com.melnevo.ide.commons.notification.impl.TomlConfigInvalidNotification;
import com.melnevo.ide.commons.notification.impl.legacy.MappingRootNotConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.legacy.NoServersConfiguredNotification;
import com.melnevo.ide.commons.notification.impl.legacy.NoMelnevoProjectNotification;
import com.melnevo.ide.commons.notification.impl.legacy.NoMelnevoServerNotification;
import com.melnevo.ide.commons.notification.services.INotificationMemory;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.eclipse.util.dialogs.MessageDialogWithLink;
import com.melnevo.ide.eclipse.util.popup.MessagePopup;
import com.melnevo.ide.eclipse.util.popup.MessagePopupWithLink;
import com.melnevo.ide.eclipse.util.swt.DisplayUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Objects;

import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/** Eclipse implementation of the notification service. */
public class EclipseNotificationService extends NotificationServiceBase {

	private final IResourceResolutionService resourceResolutionService;

	/** Constructor */
	public EclipseNotificationService(IResourceResolutionService resourceResolutionService) {
		super(INotificationMemory.createDefaultMemory());
		// The resolution service is needed only to turn a resource from a notification into the
		// project whose property page a link should open.
		this.resourceResolutionService = Objects.requireNonNull(resourceResolutionService);
	}

	@Override
	public void reportPreCommitError(PreCommitErrorNotification notification) {
		// isError picks both the title and the log level. An error gives the title "Pre-Commit
		// Error" and an error entry; anything else gives "Pre-Commit Warning" and a warning entry.
		// Both are logged as title, colon, message.
		String notificationType = notification.isError() ? "Error" : "Warning";
		String title = MessageFormat.format("Pre-Commit {0}", notificationType);
		// The popup has no link and shows only the message under the title. The log lines below
		// also carry the title, so the error or warning kind can be told apart in the log.
		DisplayUtils.asyncExec(display -> MessagePopup.show(display, title, notification.getMessage()));

		if (notification.isError()) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), title + ": " + notification.getMessage(), null);
		} else {
			LoggingUtils.warn(MelnevoIDEActivator.getDefault(), title + ": " + notification.getMessage(), null);
		}
	}

	@Override
	public void reportServerUrlNotFound(ServerUrlNotFoundNotification notification) {
		// The text inside <a> is the clickable part. Selecting it opens the Melnevo server
		// preference page.
		DisplayUtils.asyncExec(display ->
				MessageDialogWithLink.openError(display.getActiveShell(), "Server Not Found",
						MessageFormat.format(
								"Melnevo server {0} could not be found anymore. Maybe it has been deleted?",
								notification.getServerUrl()),

						"Check Melnevo servers on the <a>'Melnevo'</a> preference page.",
						widgetSelectedAdapter(EclipseNotificationService::openMelnevoServerPreferences)));
	}

	@Override
	public void reportConnectionError(ConnectionErrorNotification notification) {
		// The notification's own message is shown unchanged, with the same server-preference link
		// as the report for a server that can no longer be found.
		DisplayUtils.asyncExec(display ->
				MessageDialogWithLink.openError(display.getActiveShell(),
						"Connnection Error", notification.getMessage(),
						"Check Melnevo servers on the <a>'Melnevo'</a> preference page.",

						widgetSelectedAdapter(EclipseNotificationService::openMelnevoServerPreferences)));
	}

	@Override
	public void reportApiNotSupported(ApiNotSupportedNotification notification) {
		// The title carries the lowest supported server version taken from the notification, and
		// the body is the notification's message.
		DisplayUtils.asyncExec(display -> MessageDialog.openError(display.getActiveShell(),
				MessageFormat.format("Service call requires Melnevo server version {0} or higher",
						notification.getLowestSupportedServerVersion()),
				notification.getMessage()));
	}

	@Override
	public void reportHigherServerVersionWarning(HigherServerVersionWarningNotification notification) {
		// A fixed documentation address, opened in the external browser only when the popup's link
		// is selected.
		String url = "https://vendor.example/get-eclipse";

		DisplayUtils.asyncExec(display ->
				MessagePopupWithLink.show(display, "Melnevo Plugin Update Recommended",
						MessageFormat
								.format("The plugin version {0} which is currently installed is lower than version {1} of the server {2}. "
										+ "This may lead to compatibility issues. We strongly recommend updating the plugin.",
										notification.getPluginVersion(), notification.getServerVersion(), notification.getServerUrl()),
						"<a>Melnevo Eclipse plugin documentation</a>", widgetSelectedAdapter(event -> doOpenURL(url)))
		);
	}

	/**
	 * Opens the address in the workbench's external browser. A browser that cannot be started
	 * (PartInitException) or a malformed address is only logged as an error, so selecting the link
	 * does not propagate either exception.
	 */
	private void doOpenURL(String url) {
		try {
			PlatformUI.getWorkbench()
					.getBrowserSupport()
					.getExternalBrowser()
					.openURL(new URL(url));
		} catch (PartInitException | MalformedURLException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(),
					"Could not create URL for server warning: " + e.getMessage(),
					null);
		}
	}

	@Override
	public void reportProjectNotFound(ProjectNotFoundNotification notification) {
		// An error dialog naming the server URL and the project ID. Unlike the mapping reports it
		// offers no link, so the user has nothing to click through to.
		DisplayUtils.asyncExec(display -> MessageDialog.openError(display.getActiveShell(),
				"Unknown Melnevo Project", MessageFormat.format(
						"{0}: The project {1} is not known to the Melnevo server. Please specify an existing project.",
						notification.getServerUrl(), notification.getProjectId())));
	}

	@Override
	public void reportMelnevoBranchNotFound(MelnevoBranchNotFoundNotification notification) {
		// Placeholders 0, 1 and 2 receive the server URL, the branch and the project ID, in that
		// order, so the branch is named before its project.
		DisplayUtils.asyncExec(display -> MessageDialog.openError(display.getActiveShell(),
				"Unknown Melnevo Branch", MessageFormat.format(
						"{0}: The branch {1} of the project {2} is not known to the Melnevo server. Please publish your branch for Melnevo or check out a branch known to the Melnevo server.",
						notification.getServerUrl(), notification.getBranch(), notification.getProjectId())));
	}

	@Override
	public void reportResourceOutsideMappingRoot(ResourceOutsideMappingRootNotification notification) {
		// A plain warning with no link, showing the resource through its display string.
		DisplayUtils.asyncExec(display -> MessageDialog.openWarning(display.getActiveShell(), "Warning",
				MessageFormat.format(
						"The selected resource {0} does not reside within a project which has Melnevo enabled.",
						notification.getResource().toDisplayString())));
	}

	@Override
	public void reportServerUnknown(ServerUnknownNotification notification) {
		// The link passes the notification's mapping root, which is resolved to its containing
		// project before that project's property page opens. If no project contains the root, the
		// click does nothing.
		DisplayUtils.asyncExec(display -> MessageDialogWithLink
				.openWarning(display.getActiveShell(), "Melnevo Server Unknown",
						"The Melnevo server " + notification.getServerUrl() + " specified in the project mapping is unknown.\n"
								+ "Please update your project mappings.",
						"Configure your Melnevo servers on the <a>'Melnevo'</a> property page.",

						widgetSelectedAdapter(event ->
								openMelnevoProjectProperties(event, notification.getMappingRoot()))));
	}

	@Override
	public void reportNoMappingFound(NoMappingFoundNotification notification) {
		// The resource is read once, so the message and the link callback refer to the same
		// reference.
		ResourceReference resource = notification.getResource();
		DisplayUtils.asyncExec(display -> MessageDialogWithLink.openWarning(display.getActiveShell(), "No Mapping Found",
				MessageFormat.format("Could not map the local resource {0} to a resource on the Melnevo server.", resource.toDisplayString()),
				"Configure your project on the <a>'Melnevo'</a> property page.",

				widgetSelectedAdapter(event -> openMelnevoProjectProperties(event, resource))));
	}

	@Override
	public void reportTomlConfigInvalid(TomlConfigInvalidNotification notification) {
		// TOML configuration is not handled here. This report throws UnsupportedOperationException
		// instead of showing anything, so the exception reaches whoever sent the notification.
		throw new UnsupportedOperationException("No TOML support");
	}

	@Override
	public void reportFailedOpenUris(FailedOpenUrisNotification notification) {
		// getFailedUrisFormatted supplies the list text, which is appended unchanged after the
		// colon.
		DisplayUtils.asyncExec(display ->
				MessageDialog.openError(display.getActiveShell(), "Error",
						"Failed to open the following URIs in your browser: "
								+ notification.getFailedUrisFormatted()));
	}

	@Override
	public void reportCheckDescriptionNotFound(CheckDescriptionNotFoundNotification notification) {
		// The check ID from the notification is shown in single quotes after the words "type ID".
		DisplayUtils.asyncExec(display ->
				MessageDialog.openError(display.getActiveShell(), "Error",
						"No check description found for type ID '" + notification.getCheckId() + "'"));
	}

	@Override
	public void reportNoServerConfigured(NoServersConfiguredNotification notification) {
		// The message is static text only; its link opens the same server preference page as the
		// connection error report.
		DisplayUtils.asyncExec(display ->
				MessageDialogWithLink.openWarning(display.getActiveShell(), "No Melnevo Servers Configured",
						"No Melnevo servers have been configured.",
						"Configure your Melnevo servers on the <a>'Melnevo'</a> preference page.",
						widgetSelectedAdapter(EclipseNotificationService::openMelnevoServerPreferences)));
	}

	@Override
	public void reportSapMelnevoSyncTimeout(SapMelnevoSyncTimeoutNotification notification) {
		// Names the timed-out system only by the ID the notification carries.
		DisplayUtils.asyncExec(display ->
				MessageDialog.openError(display.getActiveShell(), "Error",
						"Timeout while updating the SAP system: " + notification.getSapSystemId()));
	}

	@Override
	public void reportMappingRootNotConfigured(MappingRootNotConfiguredNotification notification) {
		// The three project-level warnings follow one pattern. The mapping root's display string
		// fills the message, and the link opens the property page of the project containing that
		// root.
		DisplayUtils
				.asyncExec(display -> MessageDialogWithLink.openWarning(display.getActiveShell(), "Project Not Configured For Melnevo",
						MessageFormat.format("The project at {0} has not been configured for Melnevo.",
								notification.getMappingRoot().toDisplayString()
						),

						"Configure your project on the <a>'Melnevo'</a> property page.",
						widgetSelectedAdapter(event -> openMelnevoProjectProperties(event, notification.getMappingRoot())))
				);
	}

	@Override
	public void reportNoMelnevoServer(NoMelnevoServerNotification notification) {
		// This matches the noMelnevoServer problem the legacy mapping returns when an enabled
		// mapping has no server URL.
		DisplayUtils
				.asyncExec(display -> MessageDialogWithLink.openWarning(display.getActiveShell(), "No Melnevo Server",
						MessageFormat.format("No Melnevo server has been set for the project at {0}.", notification.getMappingRoot().toDisplayString()),
						"Configure your project on the <a>'Melnevo'</a> property page.",
						widgetSelectedAdapter(event -> openMelnevoProjectProperties(event, notification.getMappingRoot())))
				);
	}

	@Override
	public void reportNoMelnevoProject(NoMelnevoProjectNotification notification) {
		// This matches the noMelnevoProject problem, which both mapping services return after
		// broadcasting NOT_CONFIGURED for the known server.
		DisplayUtils
				.asyncExec(display -> MessageDialogWithLink.openWarning(display.getActiveShell(), "No Melnevo Project",
						MessageFormat.format("No Melnevo project has been set for the project at {0}.", notification.getMappingRoot().toDisplayString()),
						"Configure your project on the <a>'Melnevo'</a> property page.",
						widgetSelectedAdapter(event -> openMelnevoProjectProperties(event, notification.getMappingRoot())))
				);
	}

	/**
	 * Opens the Melnevo server preference page on the active shell of the display that fired the
	 * link event.
	 */
	private static void openMelnevoServerPreferences(TypedEvent event) {
		// The dialog is parented to the active shell of the display that fired the link event,
		// with no page filter and no data, as given by the two null arguments.
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(event.display.getActiveShell(),
				"com.melnevo.ide.IndexServerPreferencePage", null, null);
		dialog.open();
	}

	/**
	 * Selecting the link does nothing if the resource lies in no project. The cast relies on
	 * getProject returning an Eclipse IProject.
	 */
	private void openMelnevoProjectProperties(TypedEvent event, ResourceReference resource) {
		resourceResolutionService.getContainingProject(resource).ifPresent(project ->
				openMelnevoProjectProperties(event, (IProject) project.getProject()));
	}

	/**
	 * Opens the project's property dialog directly on the Melnevo resource mapping page.
	 */
	private static void openMelnevoProjectProperties(TypedEvent event, IProject project) {
		// The project is the element whose properties are edited, and the page ID selects the
		// mapping page. The null arguments give no page filter and no data.
		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(event.display.getActiveShell(),
				project, "com.melnevo.ide.properties.MelnevoResourceMappingPropertyPage", null, null);
		dialog.open();
	}
}
