package com.melnevo.ide.eclipse.findings.handlers;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.tasks.FetchCheckDescriptionTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.eclipse.util.handlers.AdaptingSelectionHandlerBase;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Opens the check descriptions part. Its "execute" method is passed the
 * selected {@link Finding}.
 */
public class OpenCheckDescriptionHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	private final EPartService partService;

	private final IServiceRegistry serviceRegistry;

	private final ITaskExecutor taskExecutor;

	@Inject
	public OpenCheckDescriptionHandler(IServiceRegistry serviceRegistry, EPartService partService) {
		this.partService = partService;
		this.serviceRegistry = serviceRegistry;
		// The task executor is looked up once, when the handler is created, so the registry must
		// already provide an ITaskExecutor at injection time.
		taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) Finding finding) {
		LOGGER.traceEntry((String) null, finding);
		// The part is shown before the fetch is queued. The description itself is fetched through
		// the task executor, not on the calling thread.
		openPart("com.melnevo.ide.eclipse.descriptors.checkDescriptions");

		taskExecutor.execute(new FetchCheckDescriptionTask(serviceRegistry, finding));
		LOGGER.traceExit();
	}

	/**
	 * Opens the check descriptions part or activates the current instance of the
	 * part.
	 */
	private void openPart(String partId) {
		// An existing instance is reused, so repeated invocations activate the same part instead
		// of creating duplicates.
		MPart part = partService.findPart(partId);
		if (part == null) {
			part = partService.createPart(partId);
		}
		// createPart only builds the part; showPart is what makes it visible.
		partService.showPart(part, EPartService.PartState.VISIBLE);
	}

	/** Adapter handler that fires when another selection is adapted to a {@link Finding} */
	public static class AdaptingHandler
			extends AdaptingSelectionHandlerBase<Finding> {

		/** Constructor */
		public AdaptingHandler() {
			// Selections that adapt to Finding are routed to OpenCheckDescriptionHandler.
			super(OpenCheckDescriptionHandler.class, Finding.class);
		}
	}

}
