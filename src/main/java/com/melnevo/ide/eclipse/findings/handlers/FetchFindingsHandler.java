package com.melnevo.ide.eclipse.findings.handlers;

import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.eclipse.model.EclipseResource;
import com.melnevo.ide.eclipse.util.handlers.AdaptingSelectionHandlerBase;

import javax.inject.Named;

import org.eclipse.core.resources.IResource;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;

/** Fetches the findings of the selected file or folder from its Melnevo server into the findings markers. */
public class FetchFindingsHandler {

	/** Fetches the findings in the background. */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) IResource resource, IServiceRegistry serviceRegistry) {
		serviceRegistry.getService(ITaskExecutor.class).execute(new FetchFindingsTask(serviceRegistry,
				new EclipseResource(resource), true, INotificationService.ECause.USER_REQUEST, false));
	}

	/** Adapter handler that runs when the selection adapts to a resource. */
	public static class AdaptingHandler extends AdaptingSelectionHandlerBase<IResource> {

		/** Constructor. */
		public AdaptingHandler() {
			super(FetchFindingsHandler.class, IResource.class);
		}
	}
}
