package com.melnevo.core.authenticate.base;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers shared by the authentication tools. */
public final class AuthenticationToolUtils {

	/** Not instantiable. */
	private AuthenticationToolUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the authenticator of users that log in through the given authenticator at the given server. */
	public static String buildAuthenticator(String authenticator, String serverName) {
		return authenticator + ":" + serverName;
	}
}
