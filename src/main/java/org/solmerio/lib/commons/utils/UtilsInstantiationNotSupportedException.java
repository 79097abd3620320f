package org.solmerio.lib.commons.utils;

/**
 * Thrown by the private constructor of a static utility class, which must never be
 * instantiated.
 */
public class UtilsInstantiationNotSupportedException extends UnsupportedOperationException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UtilsInstantiationNotSupportedException() {
		super("Utility classes must not be instantiated.");
	}
}
