package org.solmerio.engine.service.shared.client;

/** The URL of a server and the credentials and timeout with which service calls reach it. */
public class ServerDetails {

	/** The timeout of a service call when none is given, in seconds. */
	private static final int DEFAULT_TIMEOUT_SECONDS = 30;

	/** The base URL of the server. */
	private final String url;

	/** The user name, or <code>null</code> if no authentication is done. */
	private final String username;

	/** The password or access key, or <code>null</code> if no authentication is done. */
	private final String password;

	/** The timeout of a service call in seconds. */
	private final int timeoutSeconds;

	/** Constructor with the default timeout. */
	public ServerDetails(String url, String username, String password) {
		this(url, username, password, DEFAULT_TIMEOUT_SECONDS);
	}

	/** Constructor. */
	public ServerDetails(String url, String username, String password, int timeoutSeconds) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.timeoutSeconds = timeoutSeconds;
	}

	/** Returns the base URL of the server. */
	public String getUrl() {
		return url;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the password or access key. */
	public String getPassword() {
		return password;
	}

	/** Returns the timeout of a service call in seconds. */
	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	/** Returns a copy of these details with the given timeout. */
	public ServerDetails withTimeOut(int timeOutSeconds) {
		return new ServerDetails(url, username, password, timeOutSeconds);
	}
}
