package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Maps local paths to the uniform paths of a project: the local prefix is replaced by the uniform one. */
public class ProjectMapping {

	/** The project. */
	private final String project;

	/** The prefix of the local paths. */
	private final String localPrefix;

	/** The prefix of the project's uniform paths. */
	private final String uniformPathPrefix;

	/** Constructor. */
	@JsonCreator
	public ProjectMapping(@JsonProperty("project") String project, @JsonProperty("localPrefix") String localPrefix,
			@JsonProperty("uniformPathPrefix") String uniformPathPrefix) {
		this.project = project;
		this.localPrefix = localPrefix;
		this.uniformPathPrefix = uniformPathPrefix;
	}

	/** Returns the project. */
	public String getProject() {
		return project;
	}

	/** Returns the prefix of the local paths. */
	public String getLocalPrefix() {
		return localPrefix;
	}

	/** Returns the prefix of the project's uniform paths. */
	public String getUniformPathPrefix() {
		return uniformPathPrefix;
	}

	/** Returns <code>project: localPrefix -&gt; uniformPathPrefix</code>. */
	@Override
	public String toString() {
		return project + ": " + localPrefix + " -> " + uniformPathPrefix;
	}
}
