package org.solmerio.engine.service.shared.data;

/** The API version that a server of the legacy service API reports. */
public class ServiceApiInfo {

	/** The API version. */
	private final int apiVersion;

	/** Constructor. */
	public ServiceApiInfo(int apiVersion) {
		this.apiVersion = apiVersion;
	}

	/** Returns the API version. */
	public int getApiVersion() {
		return apiVersion;
	}
}
