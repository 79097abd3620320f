package org.solmerio.lib.commons.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** An {@link ILogger} that writes to a log4j logger. */
public class Log4jLogger implements ILogger {

	/** The log4j logger written to. */
	private final Logger logger;

	/** Creates a logger that writes to the log4j logger of the given class. */
	public Log4jLogger(Class<?> loggingClass) {
		this.logger = LogManager.getLogger(loggingClass);
	}

	/** {@inheritDoc} */
	@Override
	public void debug(String message) {
		logger.debug(message);
	}
}
