package com.melnevo.ide.commons.model;

import java.nio.file.Path;
import java.util.Optional;

/** A file or folder of the IDE's workspace. */
public interface IPhysicalResource {

	/** Returns the local path of the resource. */
	Path getPath();

	/** Returns whether the resource is a folder (or project). */
	boolean isFolder();

	/** Returns the reference to this resource. */
	ResourceReference toReference();

	/** Returns the IDE project that contains the resource, if any. */
	Optional<IIDEProject> getIDEProject();
}
