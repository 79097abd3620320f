package com.melnevo.core.authenticate.base;

/** Signals that an authentication tool could not be asked or answered with an error. */
public class AuthenticationToolException extends Exception {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Creates an exception with the given message. */
	public AuthenticationToolException(String message) {
		super(message);
	}

	/** Creates an exception with the given message and cause. */
	public AuthenticationToolException(String message, Throwable cause) {
		super(message, cause);
	}
}
