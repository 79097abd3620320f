package org.solmerio.ide.commons.ui.logging;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Writes messages to a plug-in's log, which Eclipse shows in its error log. */
public final class LoggingUtils {

	/** Not instantiable. */
	private LoggingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Logs the exception as an error. */
	public static void error(Plugin plugin, Throwable throwable) {
		error(plugin, String.valueOf(throwable.getMessage()), throwable);
	}

	/** Logs the message (and exception, which may be <code>null</code>) as an error. */
	public static void error(Plugin plugin, String message, Throwable throwable) {
		plugin.getLog().log(Status.error(message, throwable));
	}

	/** Logs the message (and exception, which may be <code>null</code>) as a warning. */
	public static void warn(Plugin plugin, String message, Throwable throwable) {
		plugin.getLog().log(Status.warning(message, throwable));
	}
}
