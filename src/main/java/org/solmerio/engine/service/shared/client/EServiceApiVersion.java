package org.solmerio.engine.service.shared.client;

/** The versions of the legacy service API that clients tell apart. */
public enum EServiceApiVersion {

	/** Version 6. */
	VERSION_6(6),

	/** Version 7: project mappings by POST. */
	VERSION_7(7),

	/** Version 9: the last legacy version before the versioned API. */
	VERSION_9(9);

	/** The version number that the server reports. */
	private final int versionNumber;

	/** Constructor. */
	EServiceApiVersion(int versionNumber) {
		this.versionNumber = versionNumber;
	}

	/** Returns the version number that the server reports. */
	public int getVersionNumber() {
		return versionNumber;
	}
}
