package org.solmerio.lib.commons.date;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Static helpers for dates and times. */
public final class DateTimeUtils {

	/** Format of dates shown to users, e.g. "2024-03-01 14:05:09", in the system's time zone. */
	private static final DateTimeFormatter UI_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
			.withZone(ZoneId.systemDefault());

	/** Not instantiable. */
	private DateTimeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Formats a timestamp in milliseconds since the epoch for display to users. */
	public static String getUiFormattedDateString(long timestampMillis) {
		return UI_DATE_FORMAT.format(Instant.ofEpochMilli(timestampMillis));
	}
}
