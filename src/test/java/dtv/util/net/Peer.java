/*
 * Runs an HTTP or HTTPS server on a free loopback port for tests. Handlers are registered per
 * path, and each request's method, raw path, query, headers and body are stored in seen. Every
 * exchange is closed after its handler, even one that throws. The HTTPS variant uses a self-signed
 * key loaded from the class path.
 */
package dtv.util.net;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.*;

/** Loopback HTTP(S) server; every request is recorded before its handler runs. */
public class Peer implements AutoCloseable {
  /**
   * One recorded request; h returns the first value of a header, or null when the header is
   * absent.
   */
  public record Req(String method, String path, String query, Headers headers, byte[] body) {
    public String h(String argName) { return headers.getFirst(argName); }
  }
  /**
   * A path handler; n counts calls to that path starting at 1, so a handler can act differently on
   * retries.
   */
  public interface H { void handle(HttpExchange x, int n) throws Exception; }
  public final List<Req> seen = new CopyOnWriteArrayList<>();
  private final HttpServer _server;

  public Peer(boolean argTls) throws Exception {
    // Port 0 makes the system pick a free port, which url reads back.
    InetSocketAddress a = new InetSocketAddress("127.0.0.1", 0);
    if (argTls) {
      HttpsServer s = HttpsServer.create(a, 0);
      s.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
      _server = s;
    } else {
      _server = HttpServer.create(a, 0);
    }
    _server.start();
  }

  /** A server context with the self-signed key of selfsigned.p12. */
  public static SSLContext selfSignedContext() throws Exception {
    char[] pw = "changeit".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(Peer.class.getResourceAsStream("/selfsigned.p12"), pw);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pw);
    SSLContext c = SSLContext.getInstance("TLS");
    c.init(kmf.getKeyManagers(), null, null);
    return c;
  }

  public Peer on(String argPath, H argHandler) {
    // One counter per registered path, shared by all requests to it.
    AtomicInteger n = new AtomicInteger();
    _server.createContext(argPath, x -> {
      URI u = x.getRequestURI();
      seen.add(new Req(x.getRequestMethod(), u.getRawPath(), u.getRawQuery(), x.getRequestHeaders(),
          x.getRequestBody().readAllBytes()));
      try {
        argHandler.handle(x, n.incrementAndGet());
      } catch (Exception ex) {
        // a handler may cut its answer short on purpose
      } finally {
        // Closing here ends the exchange whatever the handler did, so a handler that sends only
        // part of a declared body leaves the response short.
        x.close();
      }
    });
    return this;
  }

  public String url(String argPath) {
    return (_server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + _server.getAddress().getPort() + argPath;
  }

  public static void reply(HttpExchange argX, int argCode, byte[] argBody) throws IOException {
    // A length of -1 means no body; 0 would make the server send a chunked body of unknown length.
    argX.sendResponseHeaders(argCode, argBody.length == 0 ? -1 : argBody.length);
    argX.getResponseBody().write(argBody);
  }

  @Override
  public void close() {
    // Stops at once without waiting for running exchanges.
    _server.stop(0);
  }
}
