package dtv.util.net;

/**
 * An HTTP {@code Range} request value from a start byte to the end of the resource.
 */
public class Range {

  private final long _start;

  /**
   * @param argStart the first byte wanted
   */
  public Range(long argStart) {
    _start = argStart;
  }

  /**
   * @return the header value, {@code bytes=<start>-}
   */
  @Override
  public String toString() {
    return "bytes=" + _start + "-";
  }
}
