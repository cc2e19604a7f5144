package dtv.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * HTTP text helpers.
 */
public final class HttpStringUtils {

  /**
   * @param argParams the query parameters, in the order to send them
   * @return {@code k=v&k2=v2}, keys and values URL-encoded in UTF-8
   */
  public static String encodeQueryParams(Map<String, String> argParams) {
    return argParams.entrySet().stream()
        .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
            + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
        .collect(Collectors.joining("&"));
  }

  private HttpStringUtils() {
  }
}
