package org.solmerio.lib.commons.waiting;

/**
 * The {@link IConditionResult} created by its factory methods.
 * 
 * @param isSuccess
 *            see {@link IConditionResult#isSuccess()}.
 * @param isPending
 *            see {@link IConditionResult#isPending()}.
 * @param message
 *            describes the state.
 * @param waitingFor
 *            what a pending condition still waits for, <code>null</code> otherwise.
 */
record ConditionResult(boolean isSuccess, boolean isPending, String message, String waitingFor)
		implements IConditionResult {

	/** {@inheritDoc} */
	@Override
	public String toString() {
		if (waitingFor == null) {
			return message;
		}
		return message + " (waiting for " + waitingFor + ")";
	}
}
