/*
 * Starts and stops the Eclipse plug-in. On start it creates one broadcast service, one server
 * manager and one resource resolution service, registers them in the shared
 * EclipseServiceRegistry, and passes those same instances to the services that depend on them, so
 * all of them share one broadcast and one server manager. The filled registry is then offered as
 * an OSGi service. The static plug-in field holds the activator from start to stop, and getDefault
 * returns null outside that span.
 */
package com.melnevo.ide;

import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.findings.services.ICheckDescriptionService;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.eclipse.descriptors.CheckDescriptionPart;
import com.melnevo.ide.eclipse.findings.services.EclipseFindingsCacheService;
import com.melnevo.ide.eclipse.mappings.services.EclipseProjectSettingsService;
import com.melnevo.ide.eclipse.mappings.services.EclipseResourceMappingService;
import com.melnevo.ide.eclipse.notification.services.EclipseNotificationService;
import com.melnevo.ide.eclipse.plugin.EclipseResourceResolutionService;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.eclipse.plugin.EclipseTaskExecutor;
import com.melnevo.ide.eclipse.servers.EclipseServerManager;
import com.melnevo.ide.eclipse.vcs.EclipseCheckoutFactory;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The start of the Eclipse plug-in: registers its services in the {@link EclipseServiceRegistry} and offers the
 * registry as OSGi service, from where the workbench's contexts inject it into the handlers.
 */
public class MelnevoIDEActivator extends Plugin {

	/** The plug-in's ID; also the node of its preferences. */
	public static final String PLUGIN_ID = "com.melnevo.ide";

	/** The started plug-in, or <code>null</code>. */
	private static MelnevoIDEActivator plugin;

	/** Registers the plug-in's services in the service registry and offers the registry as an OSGi service. */
	@Override
	public void start(BundleContext context) throws Exception {
		// The base Plugin is started first, before any service is built or registered.
		super.start(context);
		plugin = this;
		EclipseServiceRegistry registry = EclipseServiceRegistry.getInstance();
		// These three are kept in locals because later services take them as constructor
		// arguments; a second instance would leave the dependents holding a different object than
		// the registry returns.
		IServerStateBroadcastService broadcast = new ServerStateBroadcastService();
		IMelnevoServerManager serverManager = new EclipseServerManager();
		IResourceResolutionService resolution = new EclipseResourceResolutionService();
		registry.registerService(IServerStateBroadcastService.class, broadcast);
		registry.registerService(IMelnevoServerManager.class, serverManager);
		registry.registerService(IResourceResolutionService.class, resolution);
		// The connector gets the broadcast instance registered above, so the state changes it
		// reports reach whoever looks up IServerStateBroadcastService in the registry.
		registry.registerService(IMelnevoConnectorService.class, new MelnevoConnectorService(broadcast));
		registry.registerService(INotificationService.class, new EclipseNotificationService(resolution));
		registry.registerService(IResourceMappingService.class,
				new EclipseResourceMappingService(resolution, serverManager, broadcast));
		registry.registerService(IIDEProjectSettingsService.class, new EclipseProjectSettingsService());
		registry.registerService(IFindingsCacheService.class, new EclipseFindingsCacheService());
		registry.registerService(ICheckoutFactory.class, new EclipseCheckoutFactory());
		registry.registerService(ITaskExecutor.class, new EclipseTaskExecutor());
		// A method reference can stand in here only because this interface has a single abstract
		// method that CheckDescriptionPart::show fits.
		registry.registerService(ICheckDescriptionService.class, CheckDescriptionPart::show);
		// The registry is offered to OSGi last, so any consumer that receives it already finds
		// every service above in it; null passes no service properties.
		context.registerService(IServiceRegistry.class, registry, null);
	}

	/** Forgets the started plug-in. */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before the base stop, so getDefault returns null from the start of shutdown on.
		plugin = null;
		super.stop(context);
	}

	/** Returns the started plug-in. */
	public static MelnevoIDEActivator getDefault() {
		// Null before start and after stop.
		return plugin;
	}
}
