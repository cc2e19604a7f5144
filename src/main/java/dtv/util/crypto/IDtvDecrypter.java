package dtv.util.crypto;

/**
 * Decrypts values that are stored encrypted.
 */
public interface IDtvDecrypter {

  /**
   * @param argValue a plain value, or an encrypted one starting with {@code ENC:}
   * @return the plain value
   */
  String decryptIfEncrypted(String argValue);
}
