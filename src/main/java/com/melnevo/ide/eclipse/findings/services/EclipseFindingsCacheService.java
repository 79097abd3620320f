/*
 * Stores the latest findings per branch and resource in a concurrent map and, on each update,
 * replaces the findings markers on every workspace resource at that location. Reads never touch
 * the workspace; updates write the cache first and then redraw the markers.
 */
package com.melnevo.ide.eclipse.findings.services;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.findings.FindingsMarkerUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;

/** Keeps the fetched findings by branch and resource and shows them as markers on the workspace resource. */
public class EclipseFindingsCacheService implements IFindingsCacheService {

	/** The key of a cache entry. */
	private record Key(String branch, ResourceReference resource) {
	}

	/** The cached findings. */
	private final Map<Key, List<Finding>> cache = new ConcurrentHashMap<>();

	/** {@inheritDoc} */
	@Override
	public List<Finding> getFindings(String branch, ResourceReference resource) {
		// Returns null, not an empty list, when no findings were stored for this branch and
		// resource.
		return cache.get(new Key(branch, resource));
	}

	/** {@inheritDoc} */
	@Override
	public void updateFindings(String branch, ResourceReference resource, List<Finding> findings) {
		// The stored list is an unmodifiable copy, so later changes to the caller's list do not
		// reach the cache.
		cache.put(new Key(branch, resource), List.copyOf(findings));
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource[] resources = resource.isFile() ? root.findFilesForLocationURI(resource.toUri())
				: root.findContainersForLocationURI(resource.toUri());
		Arrays.stream(resources).forEach(workspaceResource -> {
			// Old markers are removed before new ones are made, so repeated updates for the same
			// resource do not pile up duplicates.
			FindingsMarkerUtils.removeAllMarkers(workspaceResource);
			FindingsMarkerUtils.createMarkers(findings, workspaceResource);
		});
	}
}
