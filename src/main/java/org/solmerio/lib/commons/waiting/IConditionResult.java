package org.solmerio.lib.commons.waiting;

/**
 * Result of checking a condition that is waited for (see {@link WaitUtil#condition(java.util.function.Supplier)}):
 * fulfilled, terminated (it will never be fulfilled) or still pending. Its string representation describes the
 * state.
 */
public interface IConditionResult {

	/** Returns whether the condition is fulfilled. */
	boolean isSuccess();

	/** Returns whether the condition is not decided yet, so waiting continues. */
	boolean isPending();

	/** Returns a result stating that the condition is fulfilled. */
	static IConditionResult fulfilled(String message) {
		return new ConditionResult(true, false, message, null);
	}

	/** Returns a result stating that the condition will never be fulfilled, which ends the waiting. */
	static IConditionResult terminated(String message) {
		return new ConditionResult(false, false, message, null);
	}

	/**
	 * Returns a result stating that the condition is not decided yet.
	 * 
	 * @param message
	 *            describes the current state.
	 * @param waitingFor
	 *            describes what is still waited for.
	 */
	static IConditionResult pending(String message, String waitingFor) {
		return new ConditionResult(false, true, message, waitingFor);
	}
}
