/*
 * Tests the stream adapter over a five-byte buffer: single reads return bytes as 0 to 255, bulk
 * reads fill the requested slice, and reads past the data return -1.
 */
package dtv.util.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;

class ByteBufferInputStreamAdapterTest {
  @Test
  void readsAllThenEnd() throws Exception {
    InputStream in = new ByteBufferInputStreamAdapter(ByteBuffer.wrap(new byte[] {1, (byte) 0xFF, 3, 4, 5}));
    assertEquals(1, in.read());
    assertEquals(255, in.read());
    byte[] b = new byte[6];
    assertEquals(2, in.read(b, 1, 2));
    // Only the byte 5 is left, so asking for three bytes yields one.
    assertEquals(1, in.read(b, 3, 3));
    assertArrayEquals(new byte[] {0, 3, 4, 5, 0, 0}, b);
    assertEquals(0, in.read(b, 0, 0));
    assertEquals(-1, in.read(b));
    assertEquals(-1, in.read());
  }
}
