package com.melnevo.core.committree;

import java.util.List;
import java.util.Optional;

/** The view of the commit tree that a change retriever has while it adds the commits it found. */
public interface IChangeRetrieverCommitTree {

	/** Returns the latest revision (by timestamp) that the tree holds on the given branch. */
	Optional<String> getLatestContainedRevisionForBranch(String branchName);

	/** Returns whether the tree holds a node with the given revision. */
	boolean nodeExists(CommitTreeRevision revision);

	/**
	 * Adds a node for the commit with the given revision, timestamp and parents (first parent first).
	 *
	 * @throws AssertionError
	 *             if the node exists already or a parent does not exist
	 */
	ICommitTreeNode addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions);
}
