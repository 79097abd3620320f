package com.melnevo.ide.eclipse.plugin;

import com.melnevo.ide.commons.plugin.services.ETaskInterruptionMode;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs each task as an Eclipse job; cancelling the job cancels the task, and a task that interrupts others cancels
 * the running ones with its token.
 */
public class EclipseTaskExecutor implements ITaskExecutor {

	/** {@inheritDoc} */
	@Override
	public void execute(TaskBase task) {
		Job job = new Job(task.getLabel()) {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				task.start();
				return task.isCancelRequested() ? Status.CANCEL_STATUS : Status.OK_STATUS;
			}

			@Override
			protected void canceling() {
				task.cancel();
			}

			@Override
			public boolean belongsTo(Object family) {
				return family == task.getToken() || family == EclipseTaskExecutor.class;
			}
		};
		if (task.getInterruptionMode() == ETaskInterruptionMode.CANCEL) {
			Job.getJobManager().cancel(task.getToken());
		}
		job.setUser(task.getVisibility() == ETaskVisibility.USER);
		job.schedule();
	}
}
