package dtv.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import javax.net.ssl.SSLSocket;

/**
 * A {@link ByteChannel} over an {@link SSLSocket}. Reads return the bytes that have arrived, 0 at once when none
 * has, unless the channel was made blocking, when they wait for data.
 */
public class NonBlockingSocketChannel implements ByteChannel {

  private final SSLSocket socket_;
  private final InputStream in_;
  private final OutputStream out_;

  /**
   * @param argSocket the connected socket
   * @throws IOException if the socket's streams cannot be had
   */
  public NonBlockingSocketChannel(SSLSocket argSocket) throws IOException {
    this(argSocket, false);
  }

  /**
   * @param argSocket the connected socket
   * @param argBlocking true if reads wait for data
   * @throws IOException if the socket's streams cannot be had
   */
  public NonBlockingSocketChannel(SSLSocket argSocket, boolean argBlocking) throws IOException {
    socket_ = argSocket;
    socket_.setSoTimeout(argBlocking ? 0 : 1);
    in_ = argSocket.getInputStream();
    out_ = argSocket.getOutputStream();
  }

  /**
   * @return the number of bytes read, 0 if none has arrived, -1 at the end of the stream
   */
  @Override
  public int read(ByteBuffer argDst) throws IOException {
    byte[] bytes = new byte[argDst.remaining()];
    int count;
    try {
      count = in_.read(bytes);
    } catch (SocketTimeoutException ex) {
      return 0;
    }
    if (count > 0) {
      argDst.put(bytes, 0, count);
    }
    return count;
  }

  /**
   * Sends the whole buffer.
   */
  @Override
  public int write(ByteBuffer argSrc) throws IOException {
    byte[] bytes = new byte[argSrc.remaining()];
    argSrc.get(bytes);
    out_.write(bytes);
    out_.flush();
    return bytes.length;
  }

  @Override
  public boolean isOpen() {
    return !socket_.isClosed();
  }

  @Override
  public void close() throws IOException {
    socket_.close();
  }
}
