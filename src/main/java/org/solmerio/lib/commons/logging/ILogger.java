package org.solmerio.lib.commons.logging;

/**
 * Logger handed to analysis components (such as parsers and type trackers), so that the caller decides where their
 * messages go.
 */
public interface ILogger {

	/** Logs a message useful for debugging. */
	void debug(String message);

	/** Logs an informational message. */
	void info(String message);

	/** Logs a warning. */
	void warn(String message);

	/** Logs a warning caused by the given throwable. */
	void warn(String message, Throwable throwable);

	/** Logs an error. */
	void error(String message);

	/** Logs an error caused by the given throwable. */
	void error(String message, Throwable throwable);
}
