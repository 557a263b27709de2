package dk.lansabex.nsp.maternity.facade.common;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * The facade's time zone: Danish time. ZONE_OFFSET is that zone's offset from UTC when the class
 * is loaded, for the places that turn a local date or time into an instant with a fixed offset.
 */
public final class Constants {

  public static final ZoneId ZONE_ID = ZoneId.of("Europe/Copenhagen");

  public static final ZoneOffset ZONE_OFFSET = ZONE_ID.getRules().getOffset(Instant.now());

  private Constants() {
  }
}
