package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Base class for cancellable tasks. */
public abstract class TaskBase {

	private final ETaskVisibility visibility;

	private final ETaskInterruptionMode interruptionMode;

	private final Object token;

	private final String label;

	/** The Java thread executing this task. */
	private @MonotonicNonNull Thread thread;

	/** Whether a cancel was requested of this task. */
	private volatile boolean cancelRequested = false;

	/**
	 * Constructor.
	 *
	 * @param token
	 *            token of this task. can be null, in which case a new token is created.
	 * @param label
	 *            label of this task, will be shown to the user
	 */
	protected TaskBase(Object token, String label) {
		this(token, label, ETaskVisibility.UNOBTRUSIVE, ETaskInterruptionMode.CANCEL);
	}

	/**
	 * Constructor.
	 *
	 * @param token
	 *            token of this task. can be null, in which case a new token is created.
	 * @param label
	 *            label of this task, will be shown to the user
	 * @param visibility
	 *            see {@link ETaskVisibility}
	 */
	protected TaskBase(Object token, String label, ETaskVisibility visibility) {
		this(token, label, visibility, ETaskInterruptionMode.CANCEL);
	}

	/**
	 * Constructor.
	 *
	 * @param token
	 *            token of this task. can be null, in which case a new token is created.
	 * @param visibility
	 *            see {@link ETaskVisibility}
	 * @param interruptionMode
	 *            see {@link ETaskInterruptionMode}
	 * @param label
	 *            label of this task, will be shown to the user
	 */
	protected TaskBase(@Nullable Object token, String label, ETaskVisibility visibility,
					   ETaskInterruptionMode interruptionMode) {
		super();
		// A null token gets a fresh Object, so such a task never shares its token with any other
		// task.
		if (token == null) {
			this.token = new Object();
		} else {
			this.token = token;
		}
		this.label = Objects.requireNonNull(label);
		this.visibility = Objects.requireNonNull(visibility);
		this.interruptionMode = Objects.requireNonNull(interruptionMode);
	}

	/**
	 * Starts the execution of the task. If a cancel was requested of this job, execution will not start.
	 */
	public final void start() {
		// If cancel() came before start(), run() is never called and thread stays null.
		if (cancelRequested) {
			return;
		}

		// The thread is recorded before run() so that a cancel() arriving during execution can
		// interrupt it.
		thread = Thread.currentThread();
		run();
	}

	/** Implement the actual task execution. */
	protected abstract void run();

	/**
	 * Cancels the task as soon as possible. If the task is currently running this implementation will invoke the
	 * {@link Thread#interrupt()} on the Thread running this task.
	 */
	public final void cancel() {
		// The flag is set before interrupting, so code reacting to the interrupt already sees the
		// cancel request.
		cancelRequested = true;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Checks whether a cancel was requested or the thread running this task was interrupted.
	 */
	public final boolean isCancelRequested() {
		// An interrupt of the executing thread counts as cancellation even without cancel().
		// Before start only the flag is checked.
		return cancelRequested || (thread != null && thread.isInterrupted());
	}

	/** Returns the token of this task. */
	public final Object getToken() {
		return token;
	}

	/** Returns the label of this task. */
	public final String getLabel() {
		return label;
	}

	/** Returns the visibility of this task. See {@link ETaskVisibility}. */
	public final ETaskVisibility getVisibility() {
		return visibility;
	}

	/** Returns the interruption mode of this task. See {@link ETaskInterruptionMode}. */
	public final ETaskInterruptionMode getInterruptionMode() {
		return interruptionMode;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
