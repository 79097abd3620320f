package com.melnevo.core.analysis;

import org.solmerio.engine.index.shared.RepositoryException;

/** Signals that the history known for a project contradicts the repository, so the project must be rolled back. */
public class RepositoryNeedsRollbackException extends RepositoryException {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Creates the exception with the given message. */
	public RepositoryNeedsRollbackException(String message) {
		super(message, null);
	}
}
