package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/** A commit together with its parent commits, the first parent being the one on the same line of history. */
public final class ParentedCommitDescriptor implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The commit. */
	private final CommitDescriptor commit;

	/** The parent commits, first parent first; empty for a first commit. */
	private final List<CommitDescriptor> parentCommits;

	/** Creates the descriptor of the commit with the given parents (first parent first). */
	public ParentedCommitDescriptor(CommitDescriptor commit, List<CommitDescriptor> parentCommits) {
		this.commit = commit;
		this.parentCommits = List.copyOf(parentCommits);
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the first parent commit or null if the commit has no parent. */
	public @Nullable CommitDescriptor getFirstParentCommit() {
		if (parentCommits.isEmpty()) {
			return null;
		}
		return parentCommits.getFirst();
	}

	/** Returns the branch of the commit. */
	public String getBranchName() {
		return commit.getBranchName();
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return commit + " (parents " + parentCommits + ")";
	}
}
