package org.solmerio.lib.commons.logging;

/**
 * Logger handed to analysis components (such as parsers and type trackers), so that the caller decides where their
 * messages go.
 */
public interface ILogger {

	/** Logs a message useful for debugging. */
	void debug(String message);
}
