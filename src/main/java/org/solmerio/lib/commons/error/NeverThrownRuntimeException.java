package org.solmerio.lib.commons.error;

/**
 * Exception type used as a generic parameter where an API allows a checked exception but
 * the concrete use throws none. It is never instantiated.
 */
public final class NeverThrownRuntimeException extends RuntimeException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Not instantiable. */
	private NeverThrownRuntimeException() {
		throw new UnsupportedOperationException();
	}
}
