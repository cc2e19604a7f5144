package dtv.util.net;

import java.util.regex.Pattern;

/**
 * Internet address helpers.
 */
public final class InetUtils {

  /** A dotted-quad IPv4 address. */
  public static final Pattern IP_V4_PATTERN =
      Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");

  private InetUtils() {
  }
}
