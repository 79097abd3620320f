package com.melnevo.ide.commons.mappings;

import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Optional;

/** The result of mapping a resource for a task: the mapped resource, or the problem and the resource concerned. */
public class MappingResult {

	/** The mapped resource, or <code>null</code> on failure. */
	private final MappedResource mappedResource;

	/** The problem, or <code>null</code> on success. */
	private final MappingProblem problem;

	/** The resource that was mapped. */
	private final ResourceReference resource;

	/** Constructor. */
	public MappingResult(MappedResource mappedResource, MappingProblem problem, ResourceReference resource) {
		this.mappedResource = mappedResource;
		this.problem = problem;
		this.resource = resource;
	}

	/** Returns whether the mapping succeeded. */
	public boolean isSuccessful() {
		return mappedResource != null;
	}

	/** Returns the mapped resource, if the mapping succeeded. */
	public Optional<MappedResource> getMappedResource() {
		return Optional.ofNullable(mappedResource);
	}

	/** Returns the problem, if the mapping failed. */
	public Optional<MappingProblem> getProblem() {
		return Optional.ofNullable(problem);
	}

	/** Returns the resource that was mapped. */
	public ResourceReference getResource() {
		return resource;
	}
}
