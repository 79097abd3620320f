package com.melnevo.ide.commons.plugin.services;

/** What happens to a running task when another one with the same token starts. */
public enum ETaskInterruptionMode {
	/** The running task is cancelled. */
	CANCEL,
	/** The running task goes on. */
	CONTINUE
}
