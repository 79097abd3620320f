package com.melnevo.index.external.update;

import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Skips the nodes of a branch before the branch's first code commit, and adjusts the timestamps of nodes so that each
 * is later than its parents (recording the adjusted ones in the {@link TimestampAdjustmentIndex}).
 */
public class SkipNodesBeforeFirstCodeCommit implements ICommitTreeNodeAdjuster {

	/** The index of the adjusted timestamps. */
	private final TimestampAdjustmentIndex timestampAdjustmentIndex;

	/** The timestamp of the first code commit by branch. */
	private final Map<String, Long> branchToFirstCodeCommit;

	/** Told about each skipped node. */
	private final Consumer<CommitTreeNode> skippedNodeReporter;

	/** Creates the adjuster. */
	public SkipNodesBeforeFirstCodeCommit(TimestampAdjustmentIndex timestampAdjustmentIndex,
			Map<String, Long> branchToFirstCodeCommit, Consumer<CommitTreeNode> skippedNodeReporter) {
		this.timestampAdjustmentIndex = timestampAdjustmentIndex;
		this.branchToFirstCodeCommit = branchToFirstCodeCommit;
		this.skippedNodeReporter = skippedNodeReporter;
	}

	/** {@inheritDoc} */
	@Override
	public void adjustTimestamps(Collection<CommitTreeNode> nodes) throws StorageException {
		Map<CommitTreeRevision, CommitTreeNode> nodesByRevision = new HashMap<>();
		for (CommitTreeNode node : nodes) {
			long adjustedTimestamp = node.getTimestamp();
			for (CommitTreeRevision parent : node.getParents()) {
				adjustedTimestamp = Math.max(adjustedTimestamp,
						nodesByRevision.get(parent).getAdjustedTimestamp() + 1);
			}
			if (adjustedTimestamp != node.getAdjustedTimestamp()) {
				node.setAdjustedTimestamp(adjustedTimestamp);
				timestampAdjustmentIndex.setAdjustedTimestamp(
						new CommitDescriptor(node.getRevision().getBranchName(), node.getTimestamp()), adjustedTimestamp);
			}
			nodesByRevision.put(node.getRevision(), node);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean skipNode(CommitTreeNode node) {
		Long firstCodeCommit = branchToFirstCodeCommit.get(node.getRevision().getBranchName());
		boolean skip = firstCodeCommit != null && node.getTimestamp() < firstCodeCommit;
		if (skip) {
			skippedNodeReporter.accept(node);
		}
		return skip;
	}
}
