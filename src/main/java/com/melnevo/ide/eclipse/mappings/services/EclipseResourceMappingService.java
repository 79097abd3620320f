/*
 * Maps a local resource to a server URL and server project, sending resources in ADT projects down
 * a path of their own and all others to the inherited legacy mapping. map first repeats the base
 * class's opening checks, which are that some server is configured and a containing project
 * exists. It then asks AdtUtils whether that project is an ADT project. Only then does mapAdt read
 * the PrefixMappingRegistry of the file's project and build a result from the server URL and the
 * project name. Every failure is returned as a ResourceMappingResult carrying a MappingProblem,
 * not thrown.
 */
package com.melnevo.ide.eclipse.mappings.services;

import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.client.adt.SuccessfullAdtResourceMappingResult;
import com.melnevo.ide.commons.mappings.MappingProblem;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.eclipse.model.EclipseProject;
import com.melnevo.ide.eclipse.model.ResourceReferences;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.ide.commons.ui.adt.AdtUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Resource mapping service which uses special handling for ADT projects.
 */
public class EclipseResourceMappingService extends LegacyResourceMappingService {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor */
	public EclipseResourceMappingService(IResourceResolutionService resolutionService,
			IMelnevoServerManager serverManager, IServerStateBroadcastService serverStateBroadcastService) {
		super(resolutionService, serverManager, serverStateBroadcastService);
	}

	@Override
	public ResourceMappingResult map(ResourceReference resource) {
		LOGGER.traceEntry((String) null, resource);

		// This check runs before the project lookup, so with no servers at all the user gets
		// noServersConfigured even for a resource outside every project.
		if (serverManager.getAllServerUrls().isEmpty()) {
			return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.noServersConfigured()));
		}
		IIDEProject ideProject = resolutionService.getContainingProject(resource).orElse(null);
		if (ideProject == null) {
			return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.resourceOutsideMappingRoot()));
		}

		// The cast assumes the resolution service returns EclipseProject instances; any other
		// IIDEProject implementation would throw ClassCastException here.
		IProject project = ((EclipseProject) ideProject).getProject();
		if (AdtUtils.isAdtProject(project)) {
			return LOGGER.traceExit(mapAdt(resource));
		}

		// Non-ADT projects reach the base mapping, which runs the server and project checks a
		// second time before its own steps.
		return LOGGER.traceExit(super.map(resource));
	}

	/**
	 * The ADT path needs a single workspace file and uses only the prefix registry of that file's
	 * project. Unlike the legacy mapping, it returns a result holding the server URI and the
	 * project name instead of a path relative to a mapping root.
	 */
	private ResourceMappingResult mapAdt(ResourceReference resourceReference) {
		if (!resourceReference.isFile()) {
			return ResourceMappingResult.failure(MappingProblem.noMappingFound());
		}
		// A location can match no workspace file or several, as when one folder is linked into two
		// projects. Anything other than exactly one match fails as noMappingFound, because
		// otherwise the owning project would be missing or ambiguous.
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(resourceReference.toUri());
		if (files.length != 1) {
			return ResourceMappingResult.failure(MappingProblem.noMappingFound());
		}

		IFile file = files[0];
		PrefixMappingRegistry registry = PrefixMappingRegistry.getInstance(file.getProject());
		if (registry == null) {
			return ResourceMappingResult.failure(MappingProblem.noMappingFound());
		} else if (!registry.isMelnevoEnabled()) {
			// When a registry exists but is disabled, the project itself is reported as the
			// unconfigured mapping root, or null if it cannot be turned into a reference.
			return ResourceMappingResult.failure(MappingProblem.mappingRootNotConfigured(ResourceReferences.fromIResource(file.getProject()).orElse(null)));
		}

		String serverUrl = registry.getMelnevoServer();
		// The URL stored in the registry is only a lookup key. The named details from the server
		// manager supply the URL that is put into the result.
		NamedServerDetails serverDetails = EclipseServiceRegistry.getInstance().getService(IMelnevoServerManager.class).getNamedServerDetails(serverUrl );
		if (serverDetails == null) {
			return ResourceMappingResult.failure(MappingProblem.melnevoServerUnknown(null, registry.getMelnevoServer()));
		}
		String project = registry.getMelnevoProject();
		if (project == null) {
			// As in the legacy mapping, the known server is broadcast as NOT_CONFIGURED.
			broadcastService.updateServerState(serverDetails, EMelnevoServerState.NOT_CONFIGURED);
			return ResourceMappingResult.failure(MappingProblem.noMelnevoProject(ResourceReferences.fromIResource(file.getProject()).orElse(null)));
		}
		return new SuccessfullAdtResourceMappingResult(URI.create(serverDetails.getUrl()), project);
	}

}
