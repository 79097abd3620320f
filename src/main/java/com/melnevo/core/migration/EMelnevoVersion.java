package com.melnevo.core.migration;

import org.solmerio.lib.commons.version.Version;

/** The product versions that code tells apart. */
public enum EMelnevoVersion {

	/** Version 6.0.0, the first with the versioned service API. */
	VERSION_6_0_0(6, 0);

	/** The major number. */
	private final int major;

	/** The minor number. */
	private final int minor;

	/** Constructor. */
	EMelnevoVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	/** Returns the version as the API version object. */
	public Version toVersionObject() {
		return new Version(major, minor);
	}
}
