package com.melnevo.ide.commons.servers;

/** The state of the connection to a server, as the last service call found it. */
public enum EMelnevoServerState {

	/** The server answered. */
	REACHABLE("The server is reachable."),

	/** The server could not be reached or failed. */
	UNREACHABLE("The server is not reachable."),

	/** The server refused the user or access key. */
	NOT_AUTHENTICATED("Please check the user name and access key."),

	/** The server does not offer an API version that the client speaks. */
	API_VERSION_MISMATCH("The server's API version is not supported."),

	/** No server is configured. */
	NOT_CONFIGURED("No server is configured.");

	/** The description for the user. */
	private final String description;

	/** Constructor. */
	EMelnevoServerState(String description) {
		this.description = description;
	}

	/** Returns the description for the user. */
	public String getDescription() {
		return description;
	}
}
