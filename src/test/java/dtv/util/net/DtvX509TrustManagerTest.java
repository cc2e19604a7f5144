/*
 * Tests which certificate chains the trust manager accepts for the server and client roles, using
 * named chains from the test key store and checking each rejection by a fragment of its message.
 */
package dtv.util.net;

import static dtv.util.net.SslUtilsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import dtv.util.crypto.DtvKeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class DtvX509TrustManagerTest {
  /**
   * Copies the stored chain into an X509Certificate array, the type the trust checks take.
   */
  static X509Certificate[] chain(String argAlias) throws Exception {
    Certificate[] c = DtvKeyStore.load(KS, PW).getCertificateChain(argAlias);
    return Arrays.copyOf(c, c.length, X509Certificate[].class);
  }

  @Test
  void chainRules() throws Exception {
    DtvX509TrustManager tm = new DtvX509TrustManager(DtvKeyStore.load(TS, PW));
    for (String t : new String[] {"UNKNOWN", "RSA", "ECDHE_RSA", "ECDHE_ECDSA"})
      tm.checkServerTrusted(chain("server"), t);
    // The chain without digital signature usage passes for RSA yet fails for UNKNOWN and ECDHE_RSA
    // below, so that usage check depends on the auth type.
    tm.checkServerTrusted(chain("nosig"), "RSA");
    tm.checkClientTrusted(chain("client"), "RSA");
    // Each row holds a chain alias, an auth type and a text the exception message must contain.
    String[][] bad = {{"self", "UNKNOWN", "No trusted"}, {"expired", "UNKNOWN", "NotAfter"},
        {"nosig", "UNKNOWN", "digital signatures"}, {"nosig", "ECDHE_RSA", "digital signatures"},
        {"client", "UNKNOWN", "server authentication"}, {"nocsleaf", "UNKNOWN", "keyCertSign"},
        {"plleaf", "UNKNOWN", "path length"}};
    // The alias serves as the failure message, so a broken row is easy to spot.
    for (String[] b : bad)
      assertTrue(assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain(b[0]), b[1]))
          .getMessage().contains(b[2]), b[0]);
    // A server chain is refused as a client, mirroring the client chain refused as a server.
    assertTrue(assertThrows(CertificateException.class, () -> tm.checkClientTrusted(chain("server"), "RSA"))
        .getMessage().contains("client authentication"));
  }
}
