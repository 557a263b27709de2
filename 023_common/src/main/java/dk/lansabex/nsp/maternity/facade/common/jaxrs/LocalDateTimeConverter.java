/*
 * Both directions use ISO_LOCAL_DATE_TIME, so null passes through unchanged.
 */
package dk.lansabex.nsp.maternity.facade.common.jaxrs;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * LocalDateTime to and from its ISO-8601 text (2021-03-04T10:15:30); null stays null.
 */
public final class LocalDateTimeConverter {

  private LocalDateTimeConverter() {
  }

  public static LocalDateTime convert(String value) {
    // Text with an offset or zone, such as a trailing "Z", throws DateTimeParseException.
    return value == null ? null : LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
  }

  public static String convert(LocalDateTime value) {
    return value == null ? null : value.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
  }
}
