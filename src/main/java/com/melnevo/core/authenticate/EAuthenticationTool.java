package com.melnevo.core.authenticate;

/** The outside tools through which users log in and from which users and groups are imported. */
public enum EAuthenticationTool {

	/** GitHub, through an OAuth application and organizations. */
	GITHUB
}
