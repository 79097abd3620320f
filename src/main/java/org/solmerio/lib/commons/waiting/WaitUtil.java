package org.solmerio.lib.commons.waiting;

import java.time.Duration;
import java.util.function.Supplier;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Waits for conditions by polling them. */
public final class WaitUtil {

	/** Not instantiable. */
	private WaitUtil() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Starts describing a wait for the given condition. The condition is checked once right away and then after
	 * each poll interval for as long as it reports a pending result.
	 */
	public static ConditionWait condition(Supplier<IConditionResult> condition) {
		return new ConditionWait(condition);
	}

	/** A wait for a condition, configured step by step and run with {@link #execute()}. */
	public static final class ConditionWait {

		/** The polled condition. */
		private final Supplier<IConditionResult> condition;

		/** Describes what is waited for, used in the timeout and interrupt messages. */
		private String description = "condition";

		/** Maximum time to wait. Must be set before {@link #execute()}. */
		private Duration timeout;

		/** Time between two checks of the condition. Must be set before {@link #execute()}. */
		private Duration pollInterval;

		/**
		 * Whether a timeout or interrupt yields a terminated result instead of an {@link IllegalStateException}.
		 */
		private boolean continueSilentlyOnTimeoutOrInterrupt = false;

		/** Constructor. */
		private ConditionWait(Supplier<IConditionResult> condition) {
			CCSMAssert.isNotNull(condition, "condition must not be null");
			this.condition = condition;
		}

		/** Sets the description of what is waited for. */
		public ConditionWait asWaitingFor(String description) {
			this.description = description;
			return this;
		}

		/** Sets the maximum time to wait. */
		public ConditionWait timeout(Duration timeout) {
			this.timeout = timeout;
			return this;
		}

		/** Sets the time between two checks of the condition. */
		public ConditionWait pollInterval(Duration pollInterval) {
			this.pollInterval = pollInterval;
			return this;
		}

		/**
		 * Makes a timeout or an interrupt end the wait with a terminated result instead of an
		 * {@link IllegalStateException}.
		 */
		public ConditionWait continueSilentlyOnTimeoutOrInterrupt() {
			continueSilentlyOnTimeoutOrInterrupt = true;
			return this;
		}

		/**
		 * Polls the condition until it is no longer pending and returns its last result. On timeout or interrupt
		 * (which keeps the thread's interrupt flag set) it throws an {@link IllegalStateException}, or returns a
		 * terminated result describing it if {@link #continueSilentlyOnTimeoutOrInterrupt()} was called.
		 */
		public IConditionResult execute() {
			CCSMAssert.isNotNull(timeout, "timeout must be set");
			CCSMAssert.isNotNull(pollInterval, "pollInterval must be set");
			long deadline = System.nanoTime() + timeout.toNanos();
			IConditionResult result = condition.get();
			while (result.isPending()) {
				long remainingNanos = deadline - System.nanoTime();
				if (remainingNanos <= 0) {
					return stop("Timed out after " + timeout + " waiting for " + description + ", last state: "
							+ result, null);
				}
				try {
					Thread.sleep(Duration.ofNanos(Math.min(remainingNanos, pollInterval.toNanos())));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return stop("Interrupted while waiting for " + description + ", last state: " + result, e);
				}
				result = condition.get();
			}
			return result;
		}

		/** Ends a wait that timed out or was interrupted, as configured. */
		private IConditionResult stop(String message, InterruptedException cause) {
			if (!continueSilentlyOnTimeoutOrInterrupt) {
				throw new IllegalStateException(message, cause);
			}
			return IConditionResult.terminated(message);
		}
	}
}
