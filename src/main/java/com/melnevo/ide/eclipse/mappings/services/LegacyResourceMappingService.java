/*
 * Maps a local resource to a location on a configured server by reading the PrefixMappingRegistry
 * of its containing Eclipse project. map walks a fixed ladder of checks and returns the first
 * MappingProblem that fails. The checks are, in order: servers configured, containing project
 * found, resource under the project root, mapping present and enabled, server URL set and known,
 * and server project set. Only when all of them pass does it hand off to the mapping with the
 * server URI, the project root and the resource's relative path. The protected fields and
 * getMapping let a subclass reuse the same services and change how the mapping is obtained.
 */
package com.melnevo.ide.eclipse.mappings.services;

import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.commons.mappings.ILegacyResourceMapping;
import com.melnevo.ide.commons.mappings.MappingProblem;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.ResourceReferenceUtils;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.eclipse.model.EclipseProject;

import java.net.URI;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A resource mapping service that maps a {@link ResourceReference} by using
 * the mapping configured for its containing {@link IIDEProject}.
 */
public class LegacyResourceMappingService implements IResourceMappingService {

	private static final Logger LOGGER = LogManager.getLogger();

	/** @see IServerStateBroadcastService */
	protected final IServerStateBroadcastService broadcastService;

	/** @see IResourceResolutionService */
	protected final IResourceResolutionService resolutionService;

	/** @see IMelnevoServerManager */
	protected final IMelnevoServerManager serverManager;

	/** Constructor */
	public LegacyResourceMappingService(IResourceResolutionService resolutionService,
			IMelnevoServerManager serverManager, IServerStateBroadcastService serverStateBroadcastService) {
		// All three collaborators are required. A null argument fails here with
		// NullPointerException instead of later inside map.
		this.broadcastService = Objects.requireNonNull(serverStateBroadcastService);
		this.resolutionService = Objects.requireNonNull(resolutionService);
		this.serverManager = Objects.requireNonNull(serverManager);
	}

	@Override
	public ResourceMappingResult map(ResourceReference resource) {
		LOGGER.traceEntry((String) null, resource);

		// An empty server list short-circuits every later step, so no project lookup or registry
		// read happens when nothing is configured.
		if (serverManager.getAllServerUrls().isEmpty()) {
			return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.noServersConfigured()));
		}
		IIDEProject ideProject = resolutionService.getContainingProject(resource).orElse(null);
		if (ideProject == null) {
			return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.resourceOutsideMappingRoot()));
		}
		ResourceReference projectRoot = ideProject.getRootDirectory().toReference();
		// Resolving a project does not guarantee containment. A resource whose reference is not at
		// or below the project's root directory is treated exactly like one with no project.
		if (!resource.isAtOrBelow(projectRoot)) {
			return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.resourceOutsideMappingRoot()));
		}

		ILegacyResourceMapping mapping = getMapping(ideProject);
		// A missing registry and a disabled one produce the same mappingRootNotConfigured problem,
		// reported against the project root.
		if (mapping == null) {
			return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.mappingRootNotConfigured(projectRoot)));
		} else if (!mapping.isMelnevoEnabled()) {
			return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.mappingRootNotConfigured(projectRoot)));
		}

		String serverUrl = mapping.getMelnevoServer();
		if (serverUrl == null) {
			return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.noMelnevoServer(projectRoot)));
		}

		// The configured URL must match a server known to the manager; otherwise the failure names
		// both the root and the unmatched URL.
		NamedServerDetails serverDetails = serverManager.getNamedServerDetails(serverUrl);
		if (serverDetails == null) {
			return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.melnevoServerUnknown(projectRoot,
					serverUrl)));
		}

		String project = mapping.getMelnevoProject();
		if (project == null) {
			// Before failing, the known server is reported to the broadcast service as
			// NOT_CONFIGURED, so the missing project also shows as a server state and not only as
			// this one result.
			broadcastService.updateServerState(serverDetails, EMelnevoServerState.NOT_CONFIGURED);
			return LOGGER.traceExit(ResourceMappingResult.failure(MappingProblem.noMelnevoProject(projectRoot)));
		}

		// The mapping receives the server's URI, the root and the resource path relative to that
		// root, and its result is passed back unchanged.
		ResourceMappingResult result = mapping.map(URI.create(serverDetails.getUrl()),
				projectRoot, ResourceReferenceUtils.computeRelativeUniformPath(projectRoot, resource));
		return LOGGER.traceExit(result);
	}

	@Override
	public Set<ResourceReference> findPotentialMappingRoots(ResourceReference resource) {
		IIDEProject ideProject = resolutionService.getContainingProject(resource).orElse(null);
		if (ideProject == null) {
			return Collections.emptySet();
		}
		return Collections.singleton(ideProject.getRootDirectory().toReference());
	}

	/** Returns the {@link ILegacyResourceMapping} of the given {@link IIDEProject}. */
	protected ILegacyResourceMapping getMapping(IIDEProject ideProject) {
		// map treats a null return as an unconfigured root. The cast requires the project to be an
		// EclipseProject.
		return PrefixMappingRegistry.getInstance(((EclipseProject) ideProject).getProject());
	}

}
