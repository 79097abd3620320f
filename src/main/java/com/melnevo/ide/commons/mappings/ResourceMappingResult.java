package com.melnevo.ide.commons.mappings;

import java.net.URI;
import java.util.Optional;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** The result of mapping a local resource: the server, project and uniform path, or the problem. */
public class ResourceMappingResult {

	/** The problem, or <code>null</code> on success. */
	private final MappingProblem problem;

	/** The server's URL, or <code>null</code> on failure. */
	private final URI serverUrl;

	/** The Melnevo project, or <code>null</code> on failure. */
	private final String project;

	/** The uniform path, or <code>null</code> if not known from the mapping alone. */
	private final UniformPath uniformPath;

	/** Constructor. */
	protected ResourceMappingResult(MappingProblem problem, URI serverUrl, String project, UniformPath uniformPath) {
		this.problem = problem;
		this.serverUrl = serverUrl;
		this.project = project;
		this.uniformPath = uniformPath;
	}

	/** Creates a failed result. */
	public static ResourceMappingResult failure(MappingProblem problem) {
		return new ResourceMappingResult(problem, null, null, null);
	}

	/** Creates a successful result. */
	public static ResourceMappingResult success(URI serverUrl, String project, UniformPath uniformPath) {
		return new ResourceMappingResult(null, serverUrl, project, uniformPath);
	}

	/** Returns whether the mapping succeeded. */
	public boolean isSuccessful() {
		return problem == null;
	}

	/** Returns the problem, if the mapping failed. */
	public Optional<MappingProblem> getProblem() {
		return Optional.ofNullable(problem);
	}

	/** Returns the server's URL. */
	public URI getServerUrl() {
		return serverUrl;
	}

	/** Returns the Melnevo project. */
	public String getProject() {
		return project;
	}

	/** Returns the uniform path, if known. */
	public Optional<UniformPath> getUniformPath() {
		return Optional.ofNullable(uniformPath);
	}
}
