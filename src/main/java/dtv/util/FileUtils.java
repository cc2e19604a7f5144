package dtv.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * File helpers.
 */
public final class FileUtils {

  /**
   * @param argFile the file to hash
   * @return the lower-case hex SHA-1 of the file's bytes
   * @throws IOException if the file cannot be read
   */
  public static String calculateSHA1(File argFile) throws IOException {
    try (InputStream in = new FileInputStream(argFile)) {
      return DigestUtils.sha1Hex(in);
    }
  }

  private FileUtils() {
  }
}
