package com.melnevo.index.repository;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * What the repositories of a project logged for one commit.
 *
 * @param commit
 *            the commit
 * @param revision
 *            the revision (e.g. the Git commit hash) in the repository
 */
public record RepositoryLogEntryAggregate(CommitDescriptor commit, String revision) implements Serializable {

	/** Returns the revision in the repository. */
	public String getRevision() {
		return revision;
	}
}
