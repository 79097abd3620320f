package com.melnevo.ide.client;

import com.melnevo.ide.commons.precommit.PreCommitUtils;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.eclipse.IUiPreferences;

/** A local resource mapped to a uniform path of a Melnevo project on a server and branch. */
public class MappedResource {

	/** The server. */
	private final NamedServerDetails serverDetails;

	/** The Melnevo project. */
	private final String projectName;

	/** The uniform path. */
	private final String uniformPath;

	/** The branch, or <code>null</code> if not yet known. */
	private String branch;

	/** Constructor. */
	public MappedResource(NamedServerDetails serverDetails, String projectName, String uniformPath, String branch) {
		this.serverDetails = serverDetails;
		this.projectName = projectName;
		this.uniformPath = uniformPath;
		this.branch = branch;
	}

	/** Returns the server. */
	public NamedServerDetails getServerDetails() {
		return serverDetails;
	}

	/** Returns the Melnevo project. */
	public String getProjectName() {
		return projectName;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the branch, or <code>null</code>. */
	public String getBranch() {
		return branch;
	}

	/** Sets the branch. */
	public void setBranch(String branch) {
		this.branch = branch;
	}

	/** Switches to the user's pre-commit branch of the current branch if the preferences show pre-commit findings. */
	public MappedResource rewritePreCommitBranch(IUiPreferences preferences) {
		if (preferences.isShowPreCommitFindings() && !PreCommitUtils.isPreCommitBranch(branch)) {
			branch = PreCommitUtils.getPreCommit3BranchName(serverDetails, branch);
		}
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return serverDetails + "/" + projectName + "/" + branch + ":" + uniformPath;
	}
}
