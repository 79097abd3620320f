package com.melnevo.core.committree;

/** A node of the commit tree: one commit of the project with its parent commits. */
public interface ICommitTreeNode {

	/** Returns the revision that identifies the node. */
	CommitTreeRevision getRevision();
}
