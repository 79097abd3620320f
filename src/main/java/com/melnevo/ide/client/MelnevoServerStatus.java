package com.melnevo.ide.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The status of each server by its symbolic name, as the last call found it. A server whose last call failed is
 * temporarily disabled for {@link #RETRY_DELAY_MILLIS}, so that not every action waits for it again.
 */
public class MelnevoServerStatus {

	/** How long a server is not asked again after a failed call. */
	private static final long RETRY_DELAY_MILLIS = 30_000;

	/** The single instance. */
	private static final MelnevoServerStatus INSTANCE = new MelnevoServerStatus();

	/** The status of each server. */
	private final Map<String, EMelnevoServerStatus> statuses = new ConcurrentHashMap<>();

	/** When each server's last call failed. */
	private final Map<String, Long> failureTimes = new ConcurrentHashMap<>();

	/** Returns the single instance. */
	public static MelnevoServerStatus getInstance() {
		return INSTANCE;
	}

	/** Sets the status of the server; its API version stays as it is. */
	public void setStatusAndKeepApiVersion(String symbolicName, EMelnevoServerStatus status) {
		statuses.put(symbolicName, status);
		if (status == EMelnevoServerStatus.UNREACHABLE) {
			failureTimes.put(symbolicName, System.currentTimeMillis());
		} else {
			failureTimes.remove(symbolicName);
		}
	}

	/** Returns whether the server's last call failed less than the retry delay ago. */
	public boolean isTemporarilyDisabled(String symbolicName) {
		Long failureTime = failureTimes.get(symbolicName);
		return failureTime != null && System.currentTimeMillis() - failureTime < RETRY_DELAY_MILLIS;
	}
}
