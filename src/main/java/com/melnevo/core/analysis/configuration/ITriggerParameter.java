package com.melnevo.core.analysis.configuration;

/** A value that a project's configuration hands to the trigger it configures. */
public interface ITriggerParameter {

	/** Returns the value. */
	Object getValue();

	/** Returns a parameter holding the given value. */
	static ITriggerParameter of(Object value) {
		return () -> value;
	}
}
