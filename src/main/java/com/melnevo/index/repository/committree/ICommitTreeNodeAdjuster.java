package com.melnevo.index.repository.committree;

import com.melnevo.core.committree.CommitTreeNode;

import java.util.Collection;

import org.solmerio.engine.persistence.store.StorageException;

/** Adjusts the nodes of a commit tree before they are scheduled: their timestamps, and which are skipped. */
public interface ICommitTreeNodeAdjuster {

	/** Adjusts the timestamps of the given nodes (parents before their children). */
	void adjustTimestamps(Collection<CommitTreeNode> nodes) throws StorageException;

	/** Returns whether the given node is skipped rather than scheduled. */
	boolean skipNode(CommitTreeNode node);
}
