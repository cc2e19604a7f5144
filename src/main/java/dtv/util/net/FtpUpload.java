package dtv.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * FTP transfer helpers.
 */
public final class FtpUpload {

  /**
   * @param argHost the host, with {@code :port} if not the default
   * @param argUser the user name
   * @param argPassword the password
   * @param argRemoteFile the remote file
   * @return {@code ftp://user:password@host/remoteFile}, user and password URL-encoded
   * @throws MalformedURLException if no URL can be made of the parts
   */
  public static URL makeURL(String argHost, String argUser, String argPassword, String argRemoteFile)
      throws MalformedURLException {
    return new URL("ftp://" + encode(argUser) + ":" + encode(argPassword) + "@" + argHost + "/" + argRemoteFile);
  }

  /**
   * Copies all bytes of the input to the output; neither is closed.
   *
   * @param argIn the input
   * @param argOut the output
   * @throws IOException if reading or writing fails
   */
  public static void transfer(InputStream argIn, OutputStream argOut) throws IOException {
    argIn.transferTo(argOut);
  }

  private static String encode(String argValue) {
    return URLEncoder.encode(argValue, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private FtpUpload() {
  }
}
