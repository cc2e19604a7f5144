package dtv.util.crypto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Decrypts {@code ENC:} values: Base64 of a 12-byte IV followed by AES/GCM ciphertext, under the AES key whose hex
 * text is in {@code <dir>/<keyName>.key}, {@code <dir>} being system property {@code dtv.util.crypto.keyDir}
 * (default {@code res/keys}).
 */
public final class DtvDecrypter implements IDtvDecrypter {

  private static final String PREFIX = "ENC:";
  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;

  /**
   * @param argKeyName the name of the key file, without {@code .key}
   * @return a decrypter using that key
   */
  public static IDtvDecrypter getInstance(String argKeyName) {
    return new DtvDecrypter(argKeyName);
  }

  private final String _keyName;

  private DtvDecrypter(String argKeyName) {
    _keyName = argKeyName;
  }

  /**
   * {@inheritDoc}
   * @throws IllegalStateException if an encrypted value cannot be decrypted
   */
  @Override
  public String decryptIfEncrypted(String argValue) {
    if (argValue == null || !argValue.startsWith(PREFIX)) {
      return argValue;
    }
    try {
      byte[] data = Base64.getDecoder().decode(argValue.substring(PREFIX.length()));
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(readKey(), "AES"),
          new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
      return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    } catch (Exception ex) {
      throw new IllegalStateException("cannot decrypt a value with key " + _keyName, ex);
    }
  }

  private byte[] readKey() throws IOException, DecoderException {
    String dir = System.getProperty("dtv.util.crypto.keyDir", "res/keys");
    return Hex.decodeHex(Files.readString(Paths.get(dir, _keyName + ".key")).trim());
  }
}
