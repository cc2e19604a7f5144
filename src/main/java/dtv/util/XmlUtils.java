package dtv.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * XML text helpers.
 */
public final class XmlUtils {

  /**
   * Masks, in place, the text of every element with the given local name (with or without a
   * namespace prefix or attributes) with {@code *}, except its last characters.
   *
   * @param argXml the XML text, changed in place
   * @param argTagName the local name of the elements to mask
   * @param argUnmaskedChars how many trailing characters stay readable
   */
  public static void maskTagContents(StringBuilder argXml, String argTagName, int argUnmaskedChars) {
    String name = "(?:[\\w.-]+:)?" + Pattern.quote(argTagName);
    Matcher m = Pattern.compile("<(" + name + ")(?:\\s[^>]*)?>([^<]*)</\\1\\s*>").matcher(argXml);
    while (m.find()) {
      for (int i = m.start(2); i < m.end(2) - argUnmaskedChars; i++) {
        argXml.setCharAt(i, '*');
      }
    }
  }

  private XmlUtils() {
  }
}
