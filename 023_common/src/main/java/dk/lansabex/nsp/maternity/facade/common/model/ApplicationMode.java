package dk.lansabex.nsp.maternity.facade.common.model;

/**
 * Which facade a request is served by: the web facade for health professionals or the app facade
 * for citizens. Written and read by its value, as in the application-context token.
 */
public enum ApplicationMode {

  WEB("web"),
  APP("app");

  private final String value;

  ApplicationMode(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return value;
  }

  /** Throws IllegalArgumentException for an unknown value. */
  public static ApplicationMode fromValue(String value) {
    for (ApplicationMode mode : values()) {
      if (mode.value.equals(value)) {
        return mode;
      }
    }
    throw new IllegalArgumentException("Unexpected application mode '" + value + "'");
  }
}
