package com.melnevo.ide.commons.util;

/** A version of Melnevo (server or plug-in), e.g. "9.2.1". */
public class MelnevoVersion {

	/** The version as written. */
	private final String version;

	/** Constructor. */
	public MelnevoVersion(String version) {
		this.version = version;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return version;
	}
}
