package com.melnevo.core.committree;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * A node of the commit tree. Its adjusted timestamp is later than those of its parents (commit timestamps need not
 * be); a node is processed once its commit has been scheduled (or skipped).
 */
public class CommitTreeNode implements ICommitTreeNode, Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The revision. */
	private final CommitTreeRevision revision;

	/** The timestamp of the commit. */
	private final long timestamp;

	/** The revisions of the parents, first parent first. */
	private final List<CommitTreeRevision> parents;

	/** The adjusted timestamp. */
	private long adjustedTimestamp;

	/** Whether the node has been processed. */
	private boolean processed;

	/** Creates the node. */
	public CommitTreeNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parents) {
		this.revision = revision;
		this.timestamp = timestamp;
		this.parents = List.copyOf(parents);
		this.adjustedTimestamp = timestamp;
	}

	/** {@inheritDoc} */
	@Override
	public CommitTreeRevision getRevision() {
		return revision;
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the revisions of the parents, first parent first. */
	public List<CommitTreeRevision> getParents() {
		return parents;
	}

	/** Returns the adjusted timestamp. */
	public long getAdjustedTimestamp() {
		return adjustedTimestamp;
	}

	/** Sets the adjusted timestamp. */
	public void setAdjustedTimestamp(long adjustedTimestamp) {
		this.adjustedTimestamp = adjustedTimestamp;
	}

	/** Returns the commit of the node, at its adjusted timestamp. */
	public CommitDescriptor getCommitDescriptorWithAdjustedTimestamp() {
		return new CommitDescriptor(revision.getBranchName(), adjustedTimestamp);
	}

	/** Returns whether the node has been processed. */
	public boolean isProcessed() {
		return processed;
	}

	/** Marks the node as processed. */
	public void setProcessed() {
		processed = true;
	}

	/** Returns e.g. {@code main@1000 (parents [main@900])}. */
	@Override
	public String toString() {
		return revision + " (parents " + parents + ")";
	}
}
