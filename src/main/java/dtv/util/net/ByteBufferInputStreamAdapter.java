/*
 * Reads a ByteBuffer as an InputStream by advancing the buffer's own position, so reads consume
 * it; both read methods are synchronized and return -1 only once no bytes remain.
 */
package dtv.util.net;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferInputStreamAdapter extends InputStream {

  private final ByteBuffer buffer_;

  public ByteBufferInputStreamAdapter(ByteBuffer argBuffer) {
    buffer_ = argBuffer;
  }

  @Override
  public synchronized int read() {
    if (!buffer_.hasRemaining()) {
      return -1;
    }
    return buffer_.get() & 0xFF;
  }

  @Override
  public synchronized int read(byte[] argBytes, int argOffset, int argLength) {
    if (argLength > 0 && !buffer_.hasRemaining()) {
      return -1;
    }
    int length = Math.min(argLength, buffer_.remaining());
    buffer_.get(argBytes, argOffset, length);
    return length;
  }
}
