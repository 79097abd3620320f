package com.melnevo.ide.commons.mappings;

import java.util.Optional;

/**
 * The Melnevo settings of an IDE project: whether Melnevo is enabled, the server and project, and the prefix mapping
 * from the project-relative local folder to the uniform path on the server.
 */
public class IDEProjectSettings {

	/** Whether Melnevo is enabled for the project. */
	private final boolean melnevoEnabled;

	/** The server (its URL or symbolic name), or <code>null</code>. */
	private final String melnevoServer;

	/** The Melnevo project, or <code>null</code>. */
	private final String melnevoProject;

	/** The project-relative local folder that is mapped ("" for the whole project). */
	private final String localPrefix;

	/** The uniform path that the local folder is mapped to ("" for the root). */
	private final String uniformPathPrefix;

	/** Constructor. */
	public IDEProjectSettings(boolean melnevoEnabled, String melnevoServer, String melnevoProject, String localPrefix,
			String uniformPathPrefix) {
		this.melnevoEnabled = melnevoEnabled;
		this.melnevoServer = melnevoServer;
		this.melnevoProject = melnevoProject;
		this.localPrefix = localPrefix;
		this.uniformPathPrefix = uniformPathPrefix;
	}

	/** Returns whether both server and project are set. */
	public static boolean isConfigured(IDEProjectSettings settings) {
		return settings.getMelnevoServer().isPresent() && settings.getMelnevoProject().isPresent();
	}

	/** Returns whether Melnevo is enabled for the project. */
	public boolean isMelnevoEnabled() {
		return melnevoEnabled;
	}

	/** Returns the server, if set. */
	public Optional<String> getMelnevoServer() {
		return Optional.ofNullable(melnevoServer);
	}

	/** Returns the Melnevo project, if set. */
	public Optional<String> getMelnevoProject() {
		return Optional.ofNullable(melnevoProject);
	}

	/** Returns the project-relative local folder that is mapped. */
	public String getLocalPrefix() {
		return localPrefix;
	}

	/** Returns the uniform path that the local folder is mapped to. */
	public String getUniformPathPrefix() {
		return uniformPathPrefix;
	}
}
