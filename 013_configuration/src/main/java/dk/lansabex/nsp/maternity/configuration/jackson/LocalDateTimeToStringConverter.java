/*
 * A Jackson converter that hands the LocalDateTime-to-text step to LocalDateTimeConverter.convert,
 * the same helper that StringToLocalDatetimeConverter uses for the reverse direction.
 */
package dk.lansabex.nsp.maternity.configuration.jackson;

import com.fasterxml.jackson.databind.util.StdConverter;

import dk.lansabex.nsp.maternity.facade.common.jaxrs.LocalDateTimeConverter;

import java.time.LocalDateTime;

/**
 * Writes a configuration's timestamp as ISO-8601 text (2021-03-04T10:15:30).
 */
public class LocalDateTimeToStringConverter extends StdConverter<LocalDateTime, String> {

  @Override
  public String convert(LocalDateTime value) {
    return LocalDateTimeConverter.convert(value);
  }
}
