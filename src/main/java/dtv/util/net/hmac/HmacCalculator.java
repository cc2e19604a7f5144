package dtv.util.net.hmac;

import java.nio.charset.StandardCharsets;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * This class calculates HMAC SHA256 hashes using a hex encoded key.
 */
public final class HmacCalculator {

  /** HMAC SHA256 algorithm identifier. */
  private static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";

  /**
   * Calculates the HMAC SHA256 of the data string using the key. Key is a hex string.
   * Return value is base64 encoded.
   * @param argData Data to hash.
   * @param argKey Hex encoded key.
   * @return Base64 HMAC SHA256 of the data string.
   * @throws SignatureException
   */
  public static String calculateHmac(String argData, String argKey) throws SignatureException {
    try {
      // Caught just below and rethrown with the message "Missing data or key."
      if (argData == null || argKey == null) {
        throw new IllegalArgumentException();
      }

      // The key must be an even-length hex string. A decode failure is a checked exception, so it
      // is reported as SignatureException.
      byte[] rawKey = Hex.decodeHex(argKey);

      SecretKeySpec signingKey = new SecretKeySpec(rawKey, HMAC_SHA256_ALGORITHM);
      Mac mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
      mac.init(signingKey);
      byte[] rawHmac = mac.doFinal(argData.getBytes(StandardCharsets.UTF_8));

      // Standard base64 with padding: a 32-byte HMAC becomes 44 characters.
      return new String(Base64.encodeBase64(rawHmac));
    } catch (IllegalArgumentException iaEx) {
      throw new IllegalArgumentException("Missing data or key.", iaEx);
    } catch (Exception ex) {
      throw new SignatureException("Failed to generate HMAC.", ex);
    }
  }
}
