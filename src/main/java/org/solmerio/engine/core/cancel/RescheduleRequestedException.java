package org.solmerio.engine.core.cancel;

/** Thrown by a trigger that cannot finish now and asks to be run again later. */
public class RescheduleRequestedException extends Exception {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Creates an exception with the given message. */
	public RescheduleRequestedException(String message) {
		super(message);
	}
}
