package com.melnevo.index.issues.codebeamer.client.model;

/** The status of a Codebeamer user account. */
public enum EStatus {

	/** The account can be used. */
	ACTIVATED,

	/** The account was deactivated. */
	INACTIVATED,

	/** The account is disabled. */
	DISABLED
}
