package com.melnevo.ide.client;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.eclipse.util.LegacyConversionUtils;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Tries to load the default branch from a Melnevo instance for a prefix mapping registry in the
 * background. May be called from the UI because it doesn't access the UI.
 */
public class LoadDefaultBranchIfMissingJob extends ServerDetailsJobBase {

	private final PrefixMappingRegistry registry;

	private final IMelnevoConnectorService connectorService;

	/**
	 * The job name includes the Melnevo project so it can be identified in progress views.
	 */
	public LoadDefaultBranchIfMissingJob(NamedServerDetails serverDetails, PrefixMappingRegistry registry) {
		super("Loading default branch for project " + registry.getMelnevoProject(), serverDetails);
		this.registry = registry;
		connectorService = EclipseServiceRegistry.getInstance().getService(IMelnevoConnectorService.class);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Only a null branch triggers loading. An empty string counts as set and is kept.
		if (registry.getBranch() == null) {
			monitor.beginTask("Loading default branch from server", 1);
			try {
				registry.setBranch(
						connectorService.getDefaultBranch(LegacyConversionUtils.toCommonsNamedServerDetails(serverDetails), new PublicProjectId(registry.getMelnevoProject())));
				// Persisted only after the server returned a branch.
				registry.persist();
				monitor.done();
			} catch (ServiceCallException e) {
				LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
				// Errors are logged and returned as an error status. The registry keeps its null
				// branch.
				return new Status(IStatus.ERROR, MelnevoIDEActivator.PLUGIN_ID, "Unable to contact Melnevo.", e);
			}
		}
		return Status.OK_STATUS;
	}
}
