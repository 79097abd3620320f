/*
 * Wraps an Eclipse workspace resource so the common code can ask for its file-system path, its
 * kind, its reference and its project.
 */
package com.melnevo.ide.eclipse.model;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.file.Path;
import java.util.Optional;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;

/** An Eclipse workspace resource as the plug-in's common code sees it. */
public class EclipseResource implements IPhysicalResource {

	/** The resource. */
	private final IResource resource;

	/** Constructor. */
	public EclipseResource(IResource resource) {
		this.resource = resource;
	}

	/** {@inheritDoc} */
	@Override
	public Path getPath() {
		// Assumes the resource has a local file-system location, from which the absolute path is
		// taken.
		return resource.getLocation().toPath();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isFolder() {
		// Projects and the workspace root are containers too, so they count as folders here.
		return resource instanceof IContainer;
	}

	/** {@inheritDoc} */
	@Override
	public ResourceReference toReference() {
		// Throws NoSuchElementException when the resource has no location URI, since the helper
		// then gives empty.
		return ResourceReferences.fromIResource(resource).orElseThrow();
	}

	/** {@inheritDoc} */
	@Override
	public Optional<IIDEProject> getIDEProject() {
		// The workspace root belongs to no project, so it gives empty.
		return Optional.ofNullable(resource.getProject()).map(EclipseProject::new);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return resource.getFullPath().toString();
	}
}
