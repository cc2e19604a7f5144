/*
 * Tests that the key manager built over the test key store with alias "client" offers that alias
 * only when the requested key type and the accepted issuers fit its chain, and that it returns the
 * two-certificate chain and the matching private key.
 */
package dtv.util.net;

import static dtv.util.net.SslUtilsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import dtv.util.crypto.DtvKeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import javax.security.auth.x500.X500Principal;
import org.junit.jupiter.api.Test;

class DtvX509KeyManagerTest {
  @Test
  void choosesItsKeyForKeyTypeAndIssuer() throws Exception {
    DtvX509KeyManager km = new DtvX509KeyManager(DtvKeyStore.load(KS, PW), "client");
    Principal[] root = {new X500Principal("CN=Other"), new X500Principal("CN=Test Root, O=Test")};
    // RSA is among the offered types and the second issuer is the leaf's issuer, so the alias is
    // chosen.
    assertEquals("client", km.chooseClientAlias(new String[] {"EC", "RSA"}, root, null));
    assertEquals("client", km.chooseServerAlias("RSA", null, null));
    // The key is RSA, so an EC-only request finds nothing; the same happens when no accepted
    // issuer matches.
    assertNull(km.chooseClientAlias(new String[] {"EC"}, root, null));
    assertNull(km.chooseServerAlias("RSA", new Principal[] {new X500Principal("CN=Test CA,O=Test")}, null));
    X509Certificate[] c = km.getCertificateChain("client");
    assertEquals(2, c.length);
    assertEquals(root[1], c[0].getIssuerX500Principal());
    // Equal moduli show the private key belongs to the leaf certificate's public key.
    assertEquals(((RSAPublicKey) c[0].getPublicKey()).getModulus(),
        ((RSAPrivateKey) km.getPrivateKey("client")).getModulus());
  }
}
