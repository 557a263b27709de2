/*
 * Converts between Date, Instant and local date-times by reading local values in one fixed zone;
 * null input gives null.
 */
package dk.lansabex.nsp.maternity.data.model;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class TimeUtil {

	private static final ZoneId ZONE_ID = ZoneId.of("Europe/Copenhagen");


	public static Instant toInstant(LocalDateTime dateTime) {
		// In an autumn overlap atZone takes the earlier offset; a spring-gap time moves forward by
		// the gap.
		return dateTime == null ? null : dateTime.atZone(ZONE_ID).toInstant();
	}

	public static LocalDateTime toLocalDateTime(Instant instant) {
		return instant == null ? null : LocalDateTime.ofInstant(instant, ZONE_ID);
	}

	public static LocalDateTime toLocalDateTime(Date date) {
		return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZONE_ID);
	}

	public static Date toDate(LocalDateTime dateTime) {
		return dateTime == null ? null : Date.from(toInstant(dateTime));
	}

	public static LocalDate toLocalDate(Date date) {
		if (date == null) {
			return null;
		}
		// Date in that zone, not UTC, so 23:30 UTC in summer gives the next day.
		return toLocalDateTime(date).toLocalDate();
	}

}
