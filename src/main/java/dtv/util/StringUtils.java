package dtv.util;

import java.util.Locale;

/**
 * String helpers.
 */
public final class StringUtils {

  private static final String[] UNITS = {"KB", "MB", "GB", "TB", "PB", "EB"};

  /**
   * @param argValue the string to test
   * @return true if the string is null or empty
   */
  public static boolean isEmpty(String argValue) {
    return argValue == null || argValue.isEmpty();
  }

  /**
   * Formats a byte count in 1024 steps, e.g. {@code 512 B}, {@code 1.5 KB}, {@code 3.0 MB}.
   *
   * @param argBytes the number of bytes
   * @return the human readable size
   */
  public static String byteCountToHumanReadible(long argBytes) {
    if (argBytes < 1024) {
      return argBytes + " B";
    }
    double value = argBytes / 1024.0;
    int unit = 0;
    while (value >= 1024 && unit < UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
  }

  private StringUtils() {
  }
}
