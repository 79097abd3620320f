package com.melnevo.ide.commons.plugin.services;

/** Told when a task stops without result. */
@FunctionalInterface
public interface ITaskErrorCallback {

	/** Called with the exception, or <code>null</code> if the task stopped for another reason. */
	void error(Exception exception);
}
