/*
 * Tests SSL socket factories and the default context. It runs a mutual-authentication handshake
 * between factories built from the test key and trust stores. It also checks that every socket and
 * engine enables only the protocols and cipher suites listed in NetSecurityConfig.properties. The
 * store paths and password are shared with the trust and key manager tests.
 */
package dtv.util.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import org.junit.jupiter.api.Test;

class SslUtilsTest {
  static final String KS = "src/test/resources/pki/keys.p12", TS = "src/test/resources/pki/trust.p12";
  static final char[] PW = "changeit".toCharArray();

  /**
   * Runs one exchange. A server requiring client authentication accepts one connection, answers
   * the byte it reads plus one, and returns the client's principal name or the error text. A
   * client with the given alias sends 41 and expects 42.
   */
  static String talk(String argClientAlias) throws Exception {
    try (SSLServerSocket ss = (SSLServerSocket) SslUtils.getSSLServerSocketFactory(KS, PW, "server", TS, PW)
        .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      ss.setNeedClientAuth(true);
      restricted(ss.getSupportedProtocols(), ss.getEnabledProtocols(), ss.getSupportedCipherSuites(), ss.getEnabledCipherSuites());
      CompletableFuture<String> peer = CompletableFuture.supplyAsync(() -> {
        try (SSLSocket s = (SSLSocket) ss.accept()) {
          s.getOutputStream().write(s.getInputStream().read() + 1);
          return s.getSession().getPeerPrincipal().getName();
        } catch (IOException e) {
          // Returning the error text keeps the future from failing, so a rejected handshake shows
          // up on the client side.
          return e.toString();
        }
      });
      try (SSLSocket c = (SSLSocket) SslUtils.getSSLSocketFactory(KS, PW, argClientAlias, TS, PW)
          .createSocket("127.0.0.1", ss.getLocalPort())) {
        restricted(c.getSupportedProtocols(), c.getEnabledProtocols(), c.getSupportedCipherSuites(), c.getEnabledCipherSuites());
        c.getOutputStream().write(41);
        assertEquals(42, c.getInputStream().read());
      }
      return peer.get(5, TimeUnit.SECONDS);
    }
  }

  /**
   * Enabled lists must equal the supported lists filtered by the configured names, in supported
   * order, and must not be empty.
   */
  static void restricted(String[] argSupP, String[] argP, String[] argSupC, String[] argC) throws IOException {
    Properties p = new Properties();
    p.load(SslUtils.class.getResourceAsStream("/NetSecurityConfig.properties"));
    assertArrayEquals(allowed(p.getProperty("protocols"), argSupP), argP);
    assertArrayEquals(allowed(p.getProperty("cipherSuites"), argSupC), argC);
    assertTrue(argP.length > 0 && argC.length > 0);
  }

  static String[] allowed(String argList, String[] argSupported) {
    // Splits on commas and trims the spaces around each name.
    List<String> a = Arrays.asList(argList.split("\\s*,\\s*"));
    return Arrays.stream(argSupported).filter(a::contains).toArray(String[]::new);
  }

  @Test
  void handshakeWithClientAuth() throws Exception {
    assertEquals("CN=Client,O=Test", talk("client"));
    // The server does not trust the self-signed client, so the handshake fails.
    assertThrows(IOException.class, () -> talk("self"));
  }

  @Test
  void defaultContextWithoutDefaultTrustStore() throws Exception {
    // Precondition: no default trust store file is present, so the default context is built
    // without one.
    assertFalse(new File("res/ssl/.truststore").exists());
    SSLContext c = SslUtils.getDefaultSSLContext();
    SSLSocket s = (SSLSocket) c.getSocketFactory().createSocket();
    restricted(s.getSupportedProtocols(), s.getEnabledProtocols(), s.getSupportedCipherSuites(), s.getEnabledCipherSuites());
    // Checks engines made both with and without a peer host and port.
    for (SSLEngine e : new SSLEngine[] {c.createSSLEngine(), c.createSSLEngine("localhost", 443)})
      restricted(e.getSupportedProtocols(), e.getEnabledProtocols(), e.getSupportedCipherSuites(), e.getEnabledCipherSuites());
  }
}
