package com.melnevo.ide.commons.mappings.services;

import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Set;

/** Maps local resources to resources on a Melnevo server. */
public interface IResourceMappingService {

	/** Maps the given local resource. */
	ResourceMappingResult map(ResourceReference resource);

	/** Returns the roots whose mapping could cover the resource. */
	Set<ResourceReference> findPotentialMappingRoots(ResourceReference resource);
}
