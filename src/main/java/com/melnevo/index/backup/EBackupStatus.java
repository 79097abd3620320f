package com.melnevo.index.backup;

/** The state of a backup export or import. */
public enum EBackupStatus {

	/** The backup was written completely. */
	SUCCESS,

	/** The backup could not be written; the status' message tells why. */
	FAILURE,

	/** The backup is waiting to be written or being written. */
	IN_PROGRESS
}
