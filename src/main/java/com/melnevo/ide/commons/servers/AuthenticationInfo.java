package com.melnevo.ide.commons.servers;

/** The credentials with which the IDE authenticates at a server. */
public class AuthenticationInfo {

	/** The user name. */
	private final String username;

	/** The password or access key. */
	private final String password;

	/** Whether all server certificates are trusted. */
	private final boolean trustAllCertificates;

	/** Constructor. */
	public AuthenticationInfo(String username, String password, boolean trustAllCertificates) {
		this.username = username;
		this.password = password;
		this.trustAllCertificates = trustAllCertificates;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the password or access key. */
	public String getPassword() {
		return password;
	}

	/** Returns whether all server certificates are trusted. */
	public boolean isTrustAllCertificates() {
		return trustAllCertificates;
	}
}
