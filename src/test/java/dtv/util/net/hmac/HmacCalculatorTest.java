/*
 * Checks calculateHmac against a fixed 32-byte expected MAC, with the key given as hex and the
 * result Base64-encoded. Null data or a null key must give IllegalArgumentException, while
 * malformed hex gives SignatureException.
 */
package dtv.util.net.hmac;

import static dtv.util.net.hmac.HmacCalculator.calculateHmac;
import static org.junit.jupiter.api.Assertions.*;

import java.security.SignatureException;
import java.util.Base64;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class HmacCalculatorTest {
  @Test
  void rfc4231Case2AndBadArgs() throws Exception {
    assertEquals(Base64.getEncoder().encodeToString(HexFormat.of().parseHex(
        "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843")),
        calculateHmac("what do ya want for nothing?", "4a656665"));
    assertThrows(IllegalArgumentException.class, () -> calculateHmac(null, "00"));
    assertThrows(IllegalArgumentException.class, () -> calculateHmac("x", null));
    // Seven hex digits cannot form whole bytes, and this surfaces as SignatureException, not
    // IllegalArgumentException.
    assertThrows(SignatureException.class, () -> calculateHmac("x", "4a6566a"));
  }
}
