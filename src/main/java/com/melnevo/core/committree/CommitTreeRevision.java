package com.melnevo.core.committree;

import java.io.Serializable;
import java.util.Objects;

/** Identifies a node of the commit tree: a revision (for uploads, the commit's timestamp) on a branch. */
public final class CommitTreeRevision implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The revision. */
	private final String revision;

	/** The branch. */
	private final String branchName;

	/** Creates the revision. */
	public CommitTreeRevision(String revision, String branchName) {
		this.revision = revision;
		this.branchName = branchName;
	}

	/** Creates the revision named by a timestamp. */
	public CommitTreeRevision(long timestamp, String branchName) {
		this(String.valueOf(timestamp), branchName);
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the branch. */
	public String getBranchName() {
		return branchName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof CommitTreeRevision commitTreeRevision && revision.equals(commitTreeRevision.revision)
				&& branchName.equals(commitTreeRevision.branchName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(revision, branchName);
	}

	/** Returns e.g. {@code main@1000}. */
	@Override
	public String toString() {
		return branchName + "@" + revision;
	}
}
