/*
 * Tests opening TCP and SSL byte channels from URL-style strings with semicolon parameters.
 * Loopback servers run on background threads: echo servers for successful exchanges in blocking
 * and non-blocking mode, and a silent server and a closed port for timeouts and errors.
 */
package dtv.util.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import org.junit.jupiter.api.Test;

/**
 * Caps each test at 20 seconds so a hung read cannot stall the run.
 */
@org.junit.jupiter.api.Timeout(20)
class SocketChannelOpenerTest {
  static final InetAddress LO = InetAddress.getLoopbackAddress();
  /**
   * Holds the sockets the silent server accepts, so they stay open without ever being answered.
   */
  static final java.util.List<Socket> HELD = new java.util.Vector<>();

  /**
   * Accepts connections until the server socket is closed; in echo mode each connection copies its
   * input back on its own thread.
   */
  static ServerSocket serve(ServerSocket argSs, boolean argEcho) {
    new Thread(() -> {
      try {
        while (true) {
          Socket s = argSs.accept();
          if (argEcho) {
            new Thread(() -> {
              try (s) {
                s.getInputStream().transferTo(s.getOutputStream());
              } catch (IOException e) {
              }
            }).start();
          } else {
            HELD.add(s);
          }
        }
      } catch (IOException e) {
      }
    }).start();
    return argSs;
  }

  static ServerSocket tls() throws Exception {
    return serve(Peer.selfSignedContext().getServerSocketFactory().createServerSocket(0, 5, LO), true);
  }

  static ByteChannel open(String argHost, boolean argBlocking) throws IOException {
    SocketChannelOpener o = new SocketChannelOpener(argHost);
    o.setBlocking(argBlocking);
    return o.call();
  }

  static String url(String argType, ServerSocket argSs, String argParams) {
    return argType + "://127.0.0.1:" + argSs.getLocalPort() + ";" + argParams;
  }

  /**
   * Writes hello and reads up to five bytes. Unless a single read is asked for, it keeps reading
   * for up to two seconds, since a non-blocking read may return fewer bytes or none.
   */
  static void exchange(ByteChannel argC, boolean argOneRead) throws IOException {
    argC.write(ByteBuffer.wrap("hello".getBytes()));
    ByteBuffer b = ByteBuffer.allocate(5);
    long end = System.currentTimeMillis() + 2000;
    do {
      argC.read(b);
    } while (!argOneRead && b.hasRemaining() && System.currentTimeMillis() < end);
    assertEquals("hello", new String(b.array(), 0, b.position()));
    argC.close();
    assertFalse(argC.isOpen());
  }

  @Test
  void tcp() throws Exception {
    try (ServerSocket ss = serve(new ServerSocket(0, 5, LO), true)) {
      exchange(open(url("tcp", ss, "timeout=2000"), false), false);
    }
  }

  @Test
  void ssl() throws Exception {
    try (ServerSocket ss = tls()) {
      ByteChannel c = open(url("ssl", ss, "auth=false"), false);
      assertInstanceOf(NonBlockingSocketChannel.class, c);
      long t = System.nanoTime();
      // Nothing has been sent yet, so the non-blocking read returns 0 at once rather than waiting.
      assertEquals(0, c.read(ByteBuffer.allocate(5)));
      assertTrue(System.nanoTime() - t < 2_000_000_000L);
      exchange(c, false);
      exchange(open(url("ssl", ss, "auth=false;timeout=2000"), true), true);
    }
  }

  @Test
  void errors() throws Exception {
    ServerSocket ss = new ServerSocket(0, 5, LO);
    // Closing the server socket leaves a port with no listener, so connecting fails.
    ss.close();
    SocketChannelOpener o = new SocketChannelOpener(url("tcp", ss, "timeout=1000"));
    assertThrows(IOException.class, o::call);
    // A second call on the same opener is refused, so each opener is used only once.
    assertThrows(IllegalStateException.class, o::call);
    try (ServerSocket mute = serve(new ServerSocket(0, 5, LO), false)) {
      long t = System.currentTimeMillis();
      // The silent server accepts but never answers the handshake, so only the 500 ms timeout ends
      // it; the elapsed time is checked against that.
      IOException e = assertThrows(IOException.class, () -> open(url("ssl", mute, "auth=false;timeout=500"), true));
      t = System.currentTimeMillis() - t;
      assertTrue(e.getMessage().contains("timed out"), e.getMessage());
      assertTrue(t >= 450 && t < 3000, "" + t);
    }
  }
}
