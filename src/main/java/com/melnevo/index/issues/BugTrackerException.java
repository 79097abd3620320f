package com.melnevo.index.issues;

/** Thrown when a bug tracker (e.g. Codebeamer) cannot be read. */
public class BugTrackerException extends Exception {

	/** The version of the serialized form. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BugTrackerException(String message, Throwable cause) {
		super(message, cause);
	}
}
