/*
 * Maps a workspace resource with the registry's IResourceMappingService and turns the
 * ResourceMappingResult into a MappingResult. A failed mapping keeps its problem. A successful
 * mapping without a uniform path becomes a noMappingFound problem. Every result carries the
 * resource's reference.
 */
package com.melnevo.ide.commons.mappings.util;

import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.mappings.MappingProblem;
import com.melnevo.ide.commons.mappings.MappingResult;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;

import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for mapping local resources. */
public final class MappingUtils {

	/** Not instantiable. */
	private MappingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Maps the resource with the registry's resource mapping service. */
	public static MappingResult mapResource(IServiceRegistry serviceRegistry, IPhysicalResource resource) {
		ResourceReference reference = resource.toReference();
		ResourceMappingResult result = serviceRegistry.getService(IResourceMappingService.class).map(reference);
		if (!result.isSuccessful()) {
			// A failed result has a non-null problem, since isSuccessful tests exactly that, so
			// get() cannot throw here.
			return new MappingResult(null, result.getProblem().get(), reference);
		}
		UniformPath uniformPath = result.getUniformPath().orElse(null);
		// A successful mapping may lack a uniform path; without one no remote file can be named,
		// so it counts as no mapping found.
		if (uniformPath == null) {
			return new MappingResult(null, MappingProblem.noMappingFound(), reference);
		}
		return new MappingResult(new MappedResource(result.getProject(), uniformPath), null, reference);
	}
}
