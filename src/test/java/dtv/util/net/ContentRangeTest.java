/*
 * Tests parsing, formatting and validation of content-range values, including how an unset end
 * follows the length.
 */
package dtv.util.net;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ContentRangeTest {
  @Test
  void parsesAndBuilds() {
    ContentRange r = new ContentRange("bytes 0-99/200");
    assertEquals("bytes", r.getRangeType());
    assertEquals(0, r.getStart());
    assertEquals(99, r.getEnd());
    assertEquals(200, r.getLength());
    assertFalse(r.isEnd());
    assertEquals("bytes 0-99/200", r.toString());
    assertFalse(ContentRange.isEnd("bytes 0-99/200"));
    // An end of 199 out of 200 bytes is the last byte, since the final index is 200 − 1; empty and
    // null also count as the end.
    assertTrue(ContentRange.isEnd("bytes 100-199/200"));
    assertTrue(ContentRange.isEnd(""));
    assertTrue(ContentRange.isEnd(null));
    assertThrows(IllegalArgumentException.class, () -> new ContentRange("items 0-1/2"));
    assertEquals("bytes 100-199/200", new ContentRange().setLength(200).setStartAndEnd(100, 199).toString());
    // A null end is filled in as length − 1, so 200 gives 199.
    assertEquals("bytes 0-199/200", r.setEnd(null).toString());
    // The end stays unset and follows each new length: 50 gives 49, then 99 gives 98.
    assertEquals("bytes 0-49/50", r.setLength(50).toString());
    assertEquals("bytes 0-98/99", r.setLength(99).toString());
    // With length 99 the last index is 98, so a start of 100, an end before its start and an end
    // of 200 are all rejected.
    assertThrows(IllegalArgumentException.class, () -> r.setStart(100));
    assertThrows(IllegalArgumentException.class, () -> r.setStartAndEnd(5, 4));
    assertThrows(IllegalArgumentException.class, () -> r.setEnd(200L));
  }
}
