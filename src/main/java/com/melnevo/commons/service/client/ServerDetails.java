package com.melnevo.commons.service.client;

/** The details of a product server; the same as the engine's {@link org.solmerio.engine.service.shared.client.ServerDetails}. */
public class ServerDetails extends org.solmerio.engine.service.shared.client.ServerDetails {

	/** Constructor with the default timeout. */
	public ServerDetails(String url, String username, String password) {
		super(url, username, password);
	}

	/** Constructor. */
	public ServerDetails(String url, String username, String password, int timeoutSeconds) {
		super(url, username, password, timeoutSeconds);
	}

	/** {@inheritDoc} */
	@Override
	public ServerDetails withTimeOut(int timeOutSeconds) {
		return new ServerDetails(getUrl(), getUsername(), getPassword(), timeOutSeconds);
	}
}
