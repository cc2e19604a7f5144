package dtv.util;

/**
 * Tells in which mode the application runs.
 */
public final class ApplicationMode {

  /**
   * @return true when the system property {@code dtv.development} is {@code true}
   */
  public static boolean isDevelopment() {
    return Boolean.getBoolean("dtv.development");
  }

  private ApplicationMode() {
  }
}
