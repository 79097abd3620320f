package com.melnevo.ide.client;

/** A local resource could not be mapped to a Melnevo resource, or back. */
public class ResourceMapperException extends Exception {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ResourceMapperException(String message) {
		super(message);
	}

	/** Constructor. */
	public ResourceMapperException(String message, Throwable cause) {
		super(message, cause);
	}
}
