package com.melnevo.core.committree;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Holds a project's {@link CommitTree} and the commits that were scheduled from it, in the order scheduled. */
@Index(name = "commit-tree")
public class CommitTreeIndex extends IndexBase implements IProjectIndex {

	/** The key of the tree. */
	private static final String TREE_KEY = "tree";

	/** The key of the scheduled commits. */
	private static final String SCHEDULED_COMMITS_KEY = "scheduled-commits";

	/** Creates the index on the given store. */
	public CommitTreeIndex(IStore store) {
		super(store);
	}

	/** Loads the tree; an empty one if none was persisted. */
	public CommitTree loadTree() throws StorageException {
		byte[] value = store.getWithString(TREE_KEY);
		return new CommitTree(this, value == null ? new CommitTree.State() : StorageUtils.deserialize(value));
	}

	/** Stores the state of a tree. */
	void saveState(CommitTree.State state) throws StorageException {
		store.putWithString(TREE_KEY, StorageUtils.serialize(state));
	}

	/** Removes the tree, so that the next load starts from an empty one. */
	public void clearTree() throws StorageException {
		store.removeWithString(TREE_KEY);
	}

	/** Returns the commits scheduled so far, in the order scheduled. */
	public List<CommitDescriptor> getScheduledCommits() throws StorageException {
		byte[] value = store.getWithString(SCHEDULED_COMMITS_KEY);
		return value == null ? new ArrayList<>() : StorageUtils.<ArrayList<CommitDescriptor>>deserialize(value);
	}

	/** Forgets the scheduled commits, so that all are scheduled anew. */
	public void clearScheduledCommits() throws StorageException {
		store.removeWithString(SCHEDULED_COMMITS_KEY);
	}

	/** Records the given commits as scheduled. */
	public void addScheduledCommits(List<CommitDescriptor> commits) throws StorageException {
		ArrayList<CommitDescriptor> scheduledCommits = new ArrayList<>(getScheduledCommits());
		scheduledCommits.addAll(commits);
		store.putWithString(SCHEDULED_COMMITS_KEY, StorageUtils.serialize(scheduledCommits));
	}
}
