package org.solmerio.engine.core.logging;

import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Logging helpers shared by the server's parts. */
public final class LoggingUtils {

	/** Marks log entries about interactions with outside systems (e.g. requests to a remote server). */
	public static final Marker INTERACTION = MarkerManager.getMarker("INTERACTION");

	/** Not instantiable. */
	private LoggingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
