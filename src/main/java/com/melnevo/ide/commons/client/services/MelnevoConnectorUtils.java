package com.melnevo.ide.commons.client.services;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers of the connector service. */
public final class MelnevoConnectorUtils {

	/** Not instantiable. */
	private MelnevoConnectorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the server state that the failed call shows: a refused user or key (HTTP 401 or 403) is
	 * {@link EMelnevoServerState#NOT_AUTHENTICATED}; a failed connection or any other HTTP failure is
	 * {@link EMelnevoServerState#UNREACHABLE}; a failure without either, which the client raises when it cannot
	 * speak the server's API, is {@link EMelnevoServerState#API_VERSION_MISMATCH}. The exception may wrap the one
	 * that holds the answer.
	 */
	public static EMelnevoServerState deduceServerStateFromException(ServiceCallException exception) {
		for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
			if (cause instanceof ServiceCallException serviceCallException
					&& serviceCallException.getHttpStatusCode() != ServiceCallException.NO_HTTP_STATUS) {
				int status = serviceCallException.getHttpStatusCode();
				if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
					return EMelnevoServerState.NOT_AUTHENTICATED;
				}
				return EMelnevoServerState.UNREACHABLE;
			}
			if (cause instanceof IOException) {
				return EMelnevoServerState.UNREACHABLE;
			}
		}
		return EMelnevoServerState.API_VERSION_MISMATCH;
	}
}
