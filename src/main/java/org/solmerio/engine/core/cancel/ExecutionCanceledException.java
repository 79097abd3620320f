package org.solmerio.engine.core.cancel;

/** Thrown by a trigger whose execution was canceled before it finished. */
public class ExecutionCanceledException extends Exception {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Creates an exception with the given message. */
	public ExecutionCanceledException(String message) {
		super(message);
	}
}
