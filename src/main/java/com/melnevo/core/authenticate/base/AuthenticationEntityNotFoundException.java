package com.melnevo.core.authenticate.base;

/** Signals that a user, group or server was not found in an authentication tool. */
public class AuthenticationEntityNotFoundException extends AuthenticationToolException {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Creates an exception with the given message. */
	public AuthenticationEntityNotFoundException(String message) {
		super(message);
	}
}
