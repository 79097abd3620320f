package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Optional;

/** Resolves resource references to the IDE's projects and contents. */
public interface IResourceResolutionService {

	/** Returns the IDE project that contains the resource, if any. */
	Optional<IIDEProject> getContainingProject(ResourceReference resource);

	/** Returns the contents of the file, if it can be read. */
	Optional<String> readContents(ResourceReference resource);
}
