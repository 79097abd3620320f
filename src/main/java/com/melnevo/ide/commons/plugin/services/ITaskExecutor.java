package com.melnevo.ide.commons.plugin.services;

/** Runs tasks in the background. */
public interface ITaskExecutor {

	/** Runs the task in the background. */
	void execute(TaskBase task);
}
