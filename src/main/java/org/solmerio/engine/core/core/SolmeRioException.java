package org.solmerio.engine.core.core;

/** General checked exception of the engine, for failures that have no more specific exception type. */
public class SolmeRioException extends Exception {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Creates an exception with the given message. */
	public SolmeRioException(String message) {
		super(message);
	}

	/** Creates an exception caused by the given throwable. */
	public SolmeRioException(Throwable cause) {
		super(cause);
	}

	/** Creates an exception with the given message and cause. */
	public SolmeRioException(String message, Throwable cause) {
		super(message, cause);
	}
}
