package com.melnevo.ide.commons.mappings;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** A local resource mapped to a uniform path of a Melnevo project. */
public class MappedResource {

	/** The Melnevo project. */
	private final String projectName;

	/** The uniform path on the server. */
	private final UniformPath uniformPath;

	/** Constructor. */
	public MappedResource(String projectName, UniformPath uniformPath) {
		this.projectName = projectName;
		this.uniformPath = uniformPath;
	}

	/** Returns the Melnevo project. */
	public String getProjectName() {
		return projectName;
	}

	/** Returns the uniform path on the server. */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return projectName + ":" + uniformPath;
	}
}
