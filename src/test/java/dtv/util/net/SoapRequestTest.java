/*
 * Tests SOAP requests against a loopback Peer. It covers a blocking call with basic
 * authentication, background sends reported to a listener, error and timeout handling, masking of
 * an account number in debug logs, and HTTPS to a self-signed host. Settings such as timeouts are
 * passed after a semicolon in the URL.
 */
package dtv.util.net;

import static dtv.util.net.Peer.reply;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import dtv.util.crypto.EncString;
import java.io.*;
import java.net.SocketTimeoutException;
import java.util.Base64;
import java.util.concurrent.*;
import javax.net.ssl.SSLException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;

class SoapRequestTest {
  static final String XML = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body/></s:Envelope>";
  /**
   * The 16-digit account number lets the log check see whether it was masked.
   */
  static final byte[] ANSWER = "<r><AccountNumber>4111111111111111</AccountNumber></r>".getBytes(UTF_8);

  /**
   * Registers a listener that completes the future with "ok" or "error", sends without blocking,
   * and waits at most five seconds for either outcome.
   */
  static String sendInBackground(SoapRequest argRequest) throws Exception {
    CompletableFuture<String> f = new CompletableFuture<>();
    argRequest.addResponseListener(new ISoapResponseListener() {
      public void soapResponseOccurred(SoapRequest argR) { f.complete("ok"); }
      public void soapErrorOccurred(SoapRequest argR) { f.complete("error"); }
    });
    argRequest.setBlocking(false);
    argRequest.send();
    return f.get(5, TimeUnit.SECONDS);
  }

  @Test
  void callsWithBasicAuth() throws Exception {
    try (Peer p = new Peer(false).on("/soap", (x, n) -> reply(x, 200, ANSWER))) {
      SoapRequest r = SoapRequest.makeRequest(XML, p.url("/soap;timeout=5000"));
      r.setUserName("user");
      // The colon in the password is kept as is, so the credentials become "user:pa:ss" before
      // Base64 encoding.
      r.setPassword(EncString.valueOf("pa:ss".toCharArray()));
      assertEquals(new String(ANSWER, UTF_8), r.call());
      Peer.Req q = p.seen.get(0);
      String body = new String(q.body(), UTF_8);
      assertEquals("POST", q.method());
      assertEquals("text/xml;charset=UTF-8", q.h("Content-Type"));
      assertNotNull(q.h("SOAPAction"));
      // The sent body must declare the xsi and xsd namespaces, which the input envelope lacks.
      assertTrue(body.contains("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"") && body.contains("xmlns:xsd="), body);
      assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pa:ss".getBytes(UTF_8)), q.h("Authorization"));
    }
  }

  @Test
  void backgroundSendErrorsTimeoutsAndMasking() throws Exception {
    try (Peer p = new Peer(false).on("/soap", (x, n) -> reply(x, 200, ANSWER))
        .on("/fail", (x, n) -> reply(x, 500, ANSWER)).on("/slow", (x, n) -> Thread.sleep(300))) {
      // Captures this class's log at DEBUG into a string, so the test can inspect what is written
      // about the response.
      Logger log = (Logger) LogManager.getLogger(SoapRequest.class);
      StringWriter w = new StringWriter();
      WriterAppender a = WriterAppender.createAppender(PatternLayout.createDefaultLayout(), null, w, "w", false, true);
      a.start();
      log.addAppender(a);
      log.setLevel(Level.DEBUG);
      SoapRequest r = SoapRequest.makeRequest(XML, p.url("/soap"));
      assertEquals("ok", sendInBackground(r));
      assertEquals(new String(ANSWER, UTF_8), r.getResponse());
      log.removeAppender(a);
      // Clearing the level lets the logger inherit its parent's level again.
      log.setLevel(null);
      // Of the sixteen digits only the last four stay visible: twelve asterisks, then 1111.
      assertTrue(w.toString().contains(">************1111<"), w.toString());
      assertFalse(w.toString().contains("4111111111111111"));

      SoapRequest bad = SoapRequest.makeRequest(XML, p.url("/fail"));
      assertEquals("error", sendInBackground(bad));
      // After a failed send, reading the response raises IOException instead of returning the
      // error body.
      assertThrows(IOException.class, bad::getResponse);
      // The handler sleeps 300 ms while the receive timeout is 100 ms, so the read times out.
      assertThrows(SocketTimeoutException.class,
          () -> SoapRequest.makeRequest(XML, p.url("/slow;connecttimeout=2000;receivetimeout=100")).call());
    }
  }

  @Test
  void httpsToSelfSignedHostNeedsTrustAnyHostname() throws Exception {
    try (Peer p = new Peer(true).on("/soap", (x, n) -> reply(x, 200, ANSWER))) {
      SoapRequest r = SoapRequest.makeRequest(XML, p.url("/soap;timeout=5000"));
      // The self-signed certificate is not trusted by default, so the handshake fails, either
      // directly or as the cause.
      IOException ex = assertThrows(IOException.class, r::call);
      assertTrue(ex instanceof SSLException || ex.getCause() instanceof SSLException, ex.toString());
      SoapRequest trusting = SoapRequest.makeRequest(XML, p.url("/soap;timeout=5000"));
      trusting.setTrustAnyHostname(true);
      assertEquals(new String(ANSWER, UTF_8), trusting.call());
    }
  }
}
