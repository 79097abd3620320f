package org.solmerio.engine.service.shared.client;

import java.io.Serial;

/** A service call failed: the server could not be reached, refused the request or sent an unreadable answer. */
public class ServiceCallException extends Exception {

	/** Version for serialization. */
	@Serial
	private static final long serialVersionUID = 1L;

	/** The value of {@link #getHttpStatusCode()} when no HTTP answer was received. */
	public static final int NO_HTTP_STATUS = -1;

	/** The HTTP status of the server's answer, or {@link #NO_HTTP_STATUS}. */
	private final int httpStatusCode;

	/** Constructor for a failure without an HTTP answer. */
	public ServiceCallException(String message) {
		this(message, NO_HTTP_STATUS);
	}

	/** Constructor for a failed HTTP answer. */
	public ServiceCallException(String message, int httpStatusCode) {
		super(message);
		this.httpStatusCode = httpStatusCode;
	}

	/** Constructor for a failure caused by another exception. */
	public ServiceCallException(String message, Throwable cause) {
		super(message, cause);
		this.httpStatusCode = NO_HTTP_STATUS;
	}

	/** Constructor for a failure caused by another exception. */
	public ServiceCallException(Throwable cause) {
		this(cause.getMessage(), cause);
	}

	/** Returns the HTTP status of the server's answer, or {@link #NO_HTTP_STATUS} if there was none. */
	public int getHttpStatusCode() {
		return httpStatusCode;
	}
}
