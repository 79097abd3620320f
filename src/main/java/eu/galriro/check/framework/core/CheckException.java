package eu.galriro.check.framework.core;

import java.io.Serial;

/** Signals that a check could not be set up or run on a file. */
public class CheckException extends Exception {

	/** Version for serialization. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CheckException(String message) {
		super(message);
	}

	/** Constructor. */
	public CheckException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public CheckException(Throwable cause) {
		super(cause);
	}
}
