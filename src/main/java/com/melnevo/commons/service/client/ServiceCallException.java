package com.melnevo.commons.service.client;

/** Signals that a call to a remote service failed: the service could not be reached or answered with an error. */
public class ServiceCallException extends Exception {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Creates an exception with the given message. */
	public ServiceCallException(String message) {
		super(message);
	}

	/** Creates an exception caused by the given throwable. */
	public ServiceCallException(Throwable cause) {
		super(cause);
	}

	/** Creates an exception with the given message and cause. */
	public ServiceCallException(String message, Throwable cause) {
		super(message, cause);
	}
}
