package com.melnevo.ide.client;

/** Whether the last call to a server succeeded. */
public enum EMelnevoServerStatus {
	/** The last call succeeded. */
	REACHABLE,
	/** The last call failed. */
	UNREACHABLE
}
