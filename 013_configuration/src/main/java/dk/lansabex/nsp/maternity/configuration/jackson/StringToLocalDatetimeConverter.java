/*
 * A Jackson converter that hands the text-to-LocalDateTime step to LocalDateTimeConverter.convert,
 * the same helper that LocalDateTimeToStringConverter uses for the reverse direction.
 */
package dk.lansabex.nsp.maternity.configuration.jackson;

import com.fasterxml.jackson.databind.util.StdConverter;

import dk.lansabex.nsp.maternity.facade.common.jaxrs.LocalDateTimeConverter;

import java.time.LocalDateTime;

/**
 * Reads a configuration's timestamp from ISO-8601 text (2021-03-04T10:15:30).
 */
public class StringToLocalDatetimeConverter extends StdConverter<String, LocalDateTime> {

  @Override
  public LocalDateTime convert(String value) {
    return LocalDateTimeConverter.convert(value);
  }
}
