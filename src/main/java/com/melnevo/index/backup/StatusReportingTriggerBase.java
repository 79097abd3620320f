package com.melnevo.index.backup;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base of triggers that work off a queued request whose status they record: the trigger takes the first status in
 * progress from its status index, performs its action, which sets the outcome in the status, and stores the status.
 *
 * @param <S>
 *            the type of the status
 * @param <I>
 *            the type of the global index holding the statuses
 */
public abstract class StatusReportingTriggerBase<S extends StatusReportingTriggerBase.IStatus, I extends StatusReportingTriggerBase.IStatusIndex<S>>
		extends PrivilegedTriggerBase {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The class of the status index. */
	private final Class<I> statusIndexClass;

	/** The status of the request being worked off. */
	protected S status;

	/** Creates the trigger for the statuses in the index of the given class. */
	protected StatusReportingTriggerBase(Class<I> statusIndexClass) {
		this.statusIndexClass = statusIndexClass;
	}

	/** Performs the action for the first queued request and stores its status; does nothing if none is queued. */
	@Override
	public void execute() throws StorageException {
		I statusIndex = indexLayer.openGlobalIndex(statusIndexClass);
		status = statusIndex.getFirstStatusInProgress();
		if (status == null) {
			LOGGER.info("Nothing is queued for {}.", getClass().getSimpleName());
			return;
		}
		try {
			performAction();
		} catch (StorageException | RuntimeException e) {
			status.setStatusAndMessage(EBackupStatus.FAILURE, e.getMessage());
			throw e;
		} finally {
			statusIndex.updateStatus(status);
		}
	}

	/** Performs the action for {@link #status} and sets its outcome there. */
	protected abstract void performAction() throws StorageException;

	/** Throws an {@link ExecutionCanceledException} if the running trigger was canceled (its thread interrupted). */
	public void verifyNotCanceled() throws ExecutionCanceledException {
		if (Thread.currentThread().isInterrupted()) {
			throw new ExecutionCanceledException(getClass().getSimpleName() + " was canceled.");
		}
	}

	/** The status of a request that a {@link StatusReportingTriggerBase} works off. */
	public interface IStatus {

		/** Returns the id of the request. */
		String getId();

		/** Returns the state of the request. */
		EBackupStatus getStatus();

		/** Sets the state of the request and a message about it. */
		void setStatusAndMessage(EBackupStatus status, String message);
	}

	/**
	 * A global index holding the statuses of requests by their ids.
	 *
	 * @param <S>
	 *            the type of the status
	 */
	public interface IStatusIndex<S extends IStatus> {

		/** Returns the status of the request with the given id, or null. */
		@Nullable
		S getStatus(String id) throws StorageException;

		/** Returns the status of the first request still in progress, or null. */
		@Nullable
		S getFirstStatusInProgress() throws StorageException;

		/** Stores the status under its id. */
		void updateStatus(S status) throws StorageException;
	}
}
