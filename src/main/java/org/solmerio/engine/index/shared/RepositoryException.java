package org.solmerio.engine.index.shared;

/** Signals that the history of a repository (commits, branches, uploads) could not be read or is inconsistent. */
public class RepositoryException extends Exception {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Creates the exception with the given message and cause. */
	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
