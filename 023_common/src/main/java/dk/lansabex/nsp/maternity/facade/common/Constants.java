package dk.lansabex.nsp.maternity.facade.common;

import java.time.ZoneId;

/**
 * The facade's time zone: Danish time.
 */
public final class Constants {

  public static final ZoneId ZONE_ID = ZoneId.of("Europe/Copenhagen");

  private Constants() {
  }
}
