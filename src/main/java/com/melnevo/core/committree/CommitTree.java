package com.melnevo.core.committree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * The commits of a project as a directed acyclic graph, loaded from and persisted to its {@link CommitTreeIndex}.
 * Nodes are kept in the order they were added, so parents come before their children.
 */
public class CommitTree implements IChangeRetrieverCommitTree {

	/** The index the tree is persisted to. */
	private final CommitTreeIndex index;

	/** The persisted state. */
	private final State state;

	/** Creates the tree with the given state. */
	CommitTree(CommitTreeIndex index, State state) {
		this.index = index;
		this.state = state;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> getLatestContainedRevisionForBranch(String branchName) {
		return state.nodes.values().stream().filter(node -> node.getRevision().getBranchName().equals(branchName))
				.max(Comparator.comparingLong(CommitTreeNode::getTimestamp))
				.map(node -> node.getRevision().getRevision());
	}

	/** {@inheritDoc} */
	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
		return state.nodes.containsKey(revision);
	}

	/** {@inheritDoc} */
	@Override
	public ICommitTreeNode addNode(CommitTreeRevision revision, long timestamp,
			List<CommitTreeRevision> parentRevisions) {
		CCSMAssert.isTrue(!nodeExists(revision), () -> "The commit tree already holds " + revision);
		for (CommitTreeRevision parent : parentRevisions) {
			CCSMAssert.isTrue(nodeExists(parent), () -> "The parent " + parent + " of " + revision + " is unknown");
		}
		CommitTreeNode node = new CommitTreeNode(revision, timestamp, parentRevisions);
		state.nodes.put(revision, node);
		return node;
	}

	/** Returns all nodes, parents before their children. */
	public Collection<CommitTreeNode> getAllRawNodes() {
		return state.nodes.values();
	}

	/** Makes every commit schedulable again by the next {@link #extractAndUpdateSchedulableCommits()}. */
	public void resetLastExpandedTimestamp() {
		state.lastExpandedTimestamp = Long.MIN_VALUE;
	}

	/**
	 * Returns the commits to schedule, by adjusted timestamp: those of nodes not processed yet or later than the
	 * last extraction; they are marked processed.
	 */
	public CommitSchedulingResult extractAndUpdateSchedulableCommits() {
		List<CommitDescriptor> commits = new ArrayList<>();
		state.nodes.values().stream()
				.filter(node -> !node.isProcessed() || node.getAdjustedTimestamp() > state.lastExpandedTimestamp)
				.sorted(Comparator.comparingLong(CommitTreeNode::getAdjustedTimestamp)).forEach(node -> {
					node.setProcessed();
					commits.add(node.getCommitDescriptorWithAdjustedTimestamp());
					state.lastExpandedTimestamp = Math.max(state.lastExpandedTimestamp, node.getAdjustedTimestamp());
				});
		return schedule(commits);
	}

	/** Returns the result that schedules the given commits of this tree. */
	public CommitSchedulingResult schedule(List<CommitDescriptor> commits) {
		return new CommitSchedulingResult(index, commits);
	}

	/** Stores the tree in its index. */
	public void persist() throws StorageException {
		index.saveState(state);
	}

	/** The persisted state of a tree. */
	static class State implements Serializable {

		/** Serialization version. */
		private static final long serialVersionUID = 1L;

		/** The nodes by revision, in the order they were added. */
		private final LinkedHashMap<CommitTreeRevision, CommitTreeNode> nodes = new LinkedHashMap<>();

		/** The latest adjusted timestamp of a commit handed out by an extraction. */
		private long lastExpandedTimestamp = Long.MIN_VALUE;
	}
}
