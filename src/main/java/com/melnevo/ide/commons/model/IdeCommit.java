package com.melnevo.ide.commons.model;

import java.util.Optional;

/** A commit as the IDE sees it: the branch it lies on, if known. */
public class IdeCommit {

	/** The name of the branch, or <code>null</code> if unknown. */
	private final String branchName;

	/** Constructor. */
	public IdeCommit(String branchName) {
		this.branchName = branchName;
	}

	/** Returns the name of the branch, if known. */
	public Optional<String> getBranchName() {
		return Optional.ofNullable(branchName);
	}
}
