package dtv.util.net;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

/**
 * Class used to download a remote file into a byte array, a {@link File} or an {@link OutputStream}.
 *
 */
public abstract class FtpDownload<T> implements Callable<T>, Closeable {

  /**
   * Builds an {@link FtpDownload} object.
   *
   * @param argHost the host
   * @param argUser the user name
   * @param argPassword the password
   * @param argRemoteFile the remote file
   * @return the {@link FtpDownload} pointing to the input file
   * @throws MalformedURLException
   */
  public static FtpDownload<byte[]> make(String argHost, String argUser, String argPassword, String argRemoteFile) throws MalformedURLException {

    URL url = FtpUpload.makeURL(argHost, argUser, argPassword, argRemoteFile);

    return new FtpByteArrayDownload(url);
  }

  /**
   * Builds an {@link FtpDownload} object.
   *
   * @param argHost the host
   * @param argUser the user name
   * @param argPassword the password
   * @param argRemoteFile the remote file
   * @param argLocalFile the local file
   * @return the {@link FtpDownload} pointing to the input file
   * @throws MalformedURLException
   * @throws FileNotFoundException
   */
  public static FtpDownload<Boolean> make(String argHost, String argUser, String argPassword, String argRemoteFile, File argLocalFile) throws MalformedURLException, FileNotFoundException {

    URL url = FtpUpload.makeURL(argHost, argUser, argPassword, argRemoteFile);
    // The local file is opened, and created or truncated, as soon as make runs, even if call()
    // never runs.
    FileOutputStream os = new FileOutputStream(argLocalFile);

    return new FtpStreamDownload(url, os, true);
  }

  /**
   * Builds an {@link FtpDownload} object. NOTE: Invoking {@link FtpDownload#call()} will not close
   * the passed {@link OutputStream}.
   *
   * @param argHost the host
   * @param argUser the user name
   * @param argPassword the password
   * @param argRemoteFile the remote file
   * @param argOutput the output stream
   * @return the {@link FtpDownload} pointing to the output stream
   * @throws MalformedURLException
   */
  public static FtpDownload<Boolean> make(String argHost, String argUser, String argPassword, String argRemoteFile, OutputStream argOutput) throws MalformedURLException {

    URL url = FtpUpload.makeURL(argHost, argUser, argPassword, argRemoteFile);

    return new FtpStreamDownload(url, argOutput, false);
  }

  @Override
  public abstract T call() throws IOException;

  /**
   * Collects the whole download in memory and returns it once the transfer completes.
   */
  private static class FtpByteArrayDownload extends FtpDownload<byte[]> {
    final URL url_;

    FtpByteArrayDownload(URL argUrl) {
      url_ = argUrl;
    }

    @Override
    public byte[] call() throws IOException {

      final ByteArrayOutputStream os = new ByteArrayOutputStream(16384);
      // The in-memory stream is closed by the inner download. The byte array is read from it
      // afterwards.
      try (FtpStreamDownload d = new FtpStreamDownload(url_, os, true)) {
        d.call();
      }
      return os.toByteArray();
    }

    @Override
    public void close() {}

  }

  /**
   * Copies the remote file into a stream and closes that stream only when closeOutput_ is set.
   */
  private static class FtpStreamDownload extends FtpDownload<Boolean> {

    final URL url_;
    OutputStream os_;
    final boolean closeOutput_;

    FtpStreamDownload(URL argUrl, OutputStream argStream, boolean argCloseOutput) {
      url_ = argUrl;
      os_ = argStream;
      closeOutput_ = argCloseOutput;
    }

    @Override
    public Boolean call() throws IOException {
      // The connection is opened on each call and its input stream is always closed.
      URLConnection urlConnection = url_.openConnection();
      try (InputStream is = urlConnection.getInputStream()) {
        FtpUpload.transfer(is, os_);
      } finally {
        if (closeOutput_) {
          // Errors from closing the output are swallowed, so an exception from the transfer is not
          // replaced.
          try {
            os_.close();
          } catch (Throwable t) {
            // ignored
          }
        }
        // Clearing the stream stops a later close() from closing the output again or closing a
        // stream the caller kept ownership of. Each instance is meant for one call().
        os_ = null;
      }
      return Boolean.TRUE;
    }

    @Override
    public void close() throws IOException {
      // the stream is released once call() has run
      if (os_ != null) {
        os_.close();
      }
    }
  }
}
