package com.melnevo.index.repository;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** A project's repository log by commit, written by the repository connectors. */
@Index(name = "repository-log")
public class RepositoryLogIndex implements IProjectIndex {

	/** The log entries by commit. */
	private final ValueIndex<RepositoryLogEntryAggregate> entries;

	/** Creates the index on the given store. */
	public RepositoryLogIndex(IStore store) {
		entries = ValueIndex.forSerializable(store);
	}

	/** Returns the log entry of the given commit, or null if there is none. */
	public @Nullable RepositoryLogEntryAggregate getEntry(CommitDescriptor commit) throws StorageException {
		return entries.getValue(commit.toServiceCallFormat());
	}

	/** Stores the log entry under its commit. */
	public void setEntry(RepositoryLogEntryAggregate entry) throws StorageException {
		PairList<String, RepositoryLogEntryAggregate> pair = new PairList<>();
		pair.add(entry.commit().toServiceCallFormat(), entry);
		entries.setValues(pair);
	}
}
