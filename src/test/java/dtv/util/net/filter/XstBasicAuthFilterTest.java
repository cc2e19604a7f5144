/*
 * Drives XstBasicAuthFilter through Spring mock servlet objects. The filter passes a request on
 * only when its Basic credentials match those from the serviceCredentialProvider bean; otherwise
 * it answers 401 with a Basic realm challenge. A second case stores the credentials as ENC: values
 * sealed with AES-GCM, under a key file found through a system property, to show the filter
 * decrypts them before comparing.
 */
package dtv.util.net.filter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import dtv.util.security.ICredentialProvider;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.*;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

class XstBasicAuthFilterTest {
  /**
   * System property naming the directory that holds config.key; it is cleared after each test so
   * the encrypted case cannot leak into the others.
   */
  static final String KD = "dtv.util.crypto.keyDir";

  @AfterEach
  void clear() {
    System.clearProperty(KD);
  }

  /**
   * Builds a fresh context and filter on every call and sends one request, with a Basic header
   * only when auth is non-null. It returns "ok" if the chain was reached, else the status and
   * WWW-Authenticate value.
   */
  static String run(String user, String pass, String auth) throws Exception {
    GenericWebApplicationContext ctx = new GenericWebApplicationContext();
    ctx.registerBean("serviceCredentialProvider", ICredentialProvider.class,
        () -> id -> new ICredentialProvider.ServiceCredentials(user, pass));
    ctx.refresh();
    MockServletContext sc = new MockServletContext();
    sc.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ctx);
    XstBasicAuthFilter f = new XstBasicAuthFilter();
    f.init(new MockFilterConfig(sc));
    MockHttpServletRequest rq = new MockHttpServletRequest();
    if (auth != null) rq.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(UTF_8)));
    MockHttpServletResponse rs = new MockHttpServletResponse();
    MockFilterChain ch = new MockFilterChain();
    f.doFilter(rq, rs, ch);
    // MockFilterChain records a request only when the filter calls it, so a null request means the
    // filter stopped the chain.
    return ch.getRequest() != null ? "ok" : rs.getStatus() + " " + rs.getHeader("WWW-Authenticate");
  }

  @Test
  void plainCredentials() throws Exception {
    assertTrue(run("u", "p:w", null).matches("401 (?i)basic realm=.+"));
    // The password holds a colon, and success shows the decoded header is split at its first colon
    // only: "u:p:w" gives user u and password "p:w".
    assertEquals("ok", run("u", "p:w", "u:p:w"));
    assertTrue(run("u", "p:w", "u:p").startsWith("401"));
  }

  @Test
  void encryptedCredentials(@TempDir Path d) throws Exception {
    byte[] key = new byte[16], iv = new byte[12];
    new SecureRandom().nextBytes(key);
    Files.writeString(d.resolve("config.key"), Hex.encodeHexString(key));
    System.setProperty(KD, d.toString());
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    String[] enc = new String[2];
    String[] plain = {"svc", "s3cret"};
    for (int i = 0; i < 2; i++) {
      new SecureRandom().nextBytes(iv);
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
      byte[] ct = c.doFinal(plain[i].getBytes(UTF_8));
      // Each value is ENC: followed by Base64 of the 12-byte IV and then the ciphertext, which
      // carries its 16-byte GCM tag.
      enc[i] = "ENC:" + Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + ct.length).put(iv).put(ct).array());
    }
    assertEquals("ok", run(enc[0], enc[1], "svc:s3cret"));
    // Sending the encrypted text itself as the password fails, so the filter compares against the
    // decrypted value.
    assertTrue(run(enc[0], enc[1], "svc:" + enc[1]).startsWith("401"));
  }
}
