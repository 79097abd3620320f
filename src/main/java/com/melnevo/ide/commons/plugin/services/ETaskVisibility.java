package com.melnevo.ide.commons.plugin.services;

/** How visibly a task runs. */
public enum ETaskVisibility {
	/** Shown in the progress views only. */
	UNOBTRUSIVE,
	/** Shown to the user with a progress dialog. */
	USER
}
