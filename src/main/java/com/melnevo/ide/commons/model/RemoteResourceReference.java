package com.melnevo.ide.commons.model;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Reference to a file of a project on a Melnevo server, on a branch. */
public final class RemoteResourceReference {

	/** The server (its symbolic name or URL). */
	private final String server;

	/** The Melnevo project. */
	private final String project;

	/** The branch. */
	private final String branch;

	/** The uniform path of the file. */
	private final UniformPath uniformPath;

	/** Constructor. */
	private RemoteResourceReference(String server, String project, String branch, UniformPath uniformPath) {
		this.server = server;
		this.project = project;
		this.branch = branch;
		this.uniformPath = uniformPath;
	}

	/** Creates a reference to a file. */
	public static RemoteResourceReference forFile(String server, String project, String branch,
			UniformPath uniformPath) {
		return new RemoteResourceReference(server, project, branch, uniformPath);
	}

	/** Returns the server. */
	public String getServer() {
		return server;
	}

	/** Returns the Melnevo project. */
	public String getProject() {
		return project;
	}

	/** Returns the branch. */
	public String getBranch() {
		return branch;
	}

	/** Returns the uniform path. */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return server + "/" + project + "/" + branch + ":" + uniformPath;
	}
}
