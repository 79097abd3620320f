package com.melnevo.index.repository;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Holds the timestamp of the first commit with code on each branch of a project. */
@Index(name = "first-code-commit")
public class FirstCodeCommitIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public FirstCodeCommitIndex(IStore store) {
		super(store);
	}

	/** Records the given commit as a code commit; the earliest per branch is kept. */
	public void insertCodeCommit(CommitDescriptor commit) throws StorageException {
		Long firstCodeCommit = getBranchToFirstCodeCommitMapping().get(commit.getBranchName());
		if (firstCodeCommit == null || commit.getTimestamp() < firstCodeCommit) {
			store.putWithString(commit.getBranchName(), StorageUtils.serialize(commit.getTimestamp()));
		}
	}

	/** Returns the timestamp of the first code commit by branch. */
	public Map<String, Long> getBranchToFirstCodeCommitMapping() throws StorageException {
		Map<String, Long> mapping = new HashMap<>();
		for (byte[] key : StorageUtils.listKeys(store)) {
			mapping.put(StringUtils.bytesToString(key), StorageUtils.deserialize(store.get(key)));
		}
		return mapping;
	}
}
