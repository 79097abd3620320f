package com.melnevo.index.admin.instance_import;

import java.io.Serializable;

/** The user and access token with which this instance reads data of another instance. */
public class InstanceCredentials implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The user name at the other instance. */
	private final String username;

	/** The user's access token at the other instance. */
	private final String apiToken;

	/** Creates the credentials. */
	public InstanceCredentials(String username, String apiToken) {
		this.username = username;
		this.apiToken = apiToken;
	}

	/** Returns the user name at the other instance. */
	public String getUsername() {
		return username;
	}

	/** Returns the user's access token at the other instance. */
	public String getApiToken() {
		return apiToken;
	}
}
