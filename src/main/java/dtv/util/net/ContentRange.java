package dtv.util.net;

import dtv.util.StringUtils;

/**
 * Parses and stores an HTTP header content range.
 */
public final class ContentRange {

  /**
   * Parses and prints ranges in the form "bytes start-end/length", e.g. "bytes 0-499/1000".
   */
  public static final String CONTENT_RANGE_HEADER = "Content-Range";

  /**
   * Determines if the passed content range header represents the specified end
   * value.
   *
   * @param argContentRange the HTTP Content Range header.
   * @return true if the content range indicated is the end.
   */
  public static boolean isEnd(String argContentRange) {
    // An empty header is treated as the final range.
    if (StringUtils.isEmpty(argContentRange)) {
      return true;
    }
    return new ContentRange(argContentRange).isEnd();
  }

  private final String _rangeType;

  private final long _start;

  private final Long _end;

  private final long _length;

  public ContentRange() {
    // A null end means "to the last byte"; toString gives "bytes
    // 0-9223372036854775806/9223372036854775807".
    this("bytes", 0, null, Long.MAX_VALUE);
  }

  public ContentRange(String argContentRange) {
    // Only the "bytes" unit is accepted. Any other unit throws IllegalArgumentException.
    if (!argContentRange.startsWith("bytes ")) {
      throw new IllegalArgumentException(argContentRange);
    }
    int spaceIdx = argContentRange.indexOf(' ');

    _rangeType = argContentRange.substring(0, spaceIdx);

    int hyphenIdx = argContentRange.indexOf('-');
    int slashIdx = argContentRange.indexOf('/');

    // The first hyphen and first slash split the fields: "bytes 500-999/1000" gives start 500, end
    // 999, length 1000.
    _start = Long.parseLong(argContentRange.substring("bytes ".length(), hyphenIdx));
    _end = Long.parseLong(argContentRange.substring(hyphenIdx + 1, slashIdx));
    _length = Long.parseLong(argContentRange.substring(slashIdx + 1, argContentRange.length()));
  }

  /**
   * Private constructor so other setters can return new instances.
   */
  private ContentRange(String argRangeType, long argStart, Long argEnd, long argLength) {
    // Keeps start <= end < length whenever end is set. A null end skips both checks.
    if (argEnd != null) {
      if (argStart > argEnd) {
        throw new IllegalArgumentException("end cannot be before start (type='" + argRangeType + "',start=" + argStart + ",end=" + argEnd + ",len=" + argLength + ")");
      }
      if (argEnd >= argLength) {
        throw new IllegalArgumentException("end must be less than length (type='" + argRangeType + "',start=" + argStart + ",end=" + argEnd + ",len=" + argLength + ")");
      }
    }
    _rangeType = argRangeType;
    _start = argStart;
    _end = argEnd;
    _length = argLength;
  }

  /**
   * Gets the end.
   *
   * @return the end
   */
  public long getEnd() {
    // A null end resolves to the last byte, so length 1000 gives 999.
    return _end == null ? _length - 1 : Math.min(_length, _end);
  }

  /**
   * Gets the length.
   *
   * @return the length
   */
  public long getLength() {
    return _length;
  }

  /**
   * Gets the rangeType.
   *
   * @return the rangeType
   */
  public String getRangeType() {
    return _rangeType;
  }

  /**
   * Gets the start.
   *
   * @return the start
   */
  public long getStart() {
    return _start;
  }

  /**
   * @return true if the Range points to the end of the file.
   */
  public boolean isEnd() {
    // _end is unboxed for this comparison because _length - 1 is a primitive long.
    return _end == null || _end == _length - 1;
  }

  /**
   * @return true if the Range starts at the very beginning of the file.
   */
  public boolean isStart() {
    return _start == 0;
  }

  /**
   * End is the inclusive ending position (null represents the very last byte).
   * End of the range to read. For example, specifying start=1 and end=2 will return the second and
   * third byte of the file. If end is null, this value defaults to the end of the file.
   *
   * @param argEnd sets the end. may be null.
   * @return the new, immutable {@link ContentRange}
   */
  public ContentRange setEnd(Long argEnd) {
    return new ContentRange(_rangeType, _start, argEnd, _length);
  }

  /**
   * Length of the entire content (file).
   *
   * @param argLength sets the length
   * @return the new, immutable {@link ContentRange}
   */
  public ContentRange setLength(long argLength) {
    // A kept end is clamped below the new length. With end 499, setLength(300) gives end 299.
    // setLength(0) gives end -1, which fails the start check.
    return new ContentRange(_rangeType, _start, _end != null && _end < argLength ? _end : argLength - 1, argLength);
  }

  /**
   * The rangeType. Defaults to "bytes".
   *
   * @param argRangeType sets the rangeType
   * @return the new, immutable {@link ContentRange}
   */
  public ContentRange setRangeType(String argRangeType) {
    return new ContentRange(argRangeType, _start, _end, _length);
  }

  /**
   * Start is the inclusive starting position. Starting point of the requested content range.
   * Defaults to 0 (first byte).
   *
   * @param argStart sets the start
   * @return the new, immutable {@link ContentRange}
   */
  public ContentRange setStart(long argStart) {
    return new ContentRange(_rangeType, argStart, _end, _length);
  }

  /**
   * Start is the inclusive starting position and End is the inclusive ending position Starting
   * point of the requested content range. Defaults to 0 (first byte).
   *
   */
  public ContentRange setStartAndEnd(long argStart, long argEnd) {
    // Throws if start > end or end >= length.
    return new ContentRange(_rangeType, argStart, argEnd, _length);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return getRangeType() + " " + getStart() + "-" + getEnd() + "/" + getLength();
  }

}
