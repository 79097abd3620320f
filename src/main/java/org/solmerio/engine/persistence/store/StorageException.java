package org.solmerio.engine.persistence.store;

/** Signals that a storage system or one of its stores failed to read or write data. */
public class StorageException extends Exception {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Creates an exception with the given message. */
	public StorageException(String message) {
		super(message);
	}

	/** Creates an exception caused by the given throwable. */
	public StorageException(Throwable cause) {
		super(cause);
	}

	/** Creates an exception with the given message and cause. */
	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
