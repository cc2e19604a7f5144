package dtv.util.net.upload;

import dtv.util.FileUtils;
import dtv.util.net.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class which provides functionality to HTTP PUT a file.
 *
 */
public class HttpFileUploader extends HttpClient {

  /** Standard logging facility */
  private static final Logger LOG = LogManager.getLogger();
  
  private int _intervalBetweenRetriesInMillis = 5000;
  private int _numberOfRetries = 5;
  
  /**
   * Upload File using HTTP PUT, retrying on failure.
   *
   * @param argFile instance of file to upload.
   * @throws IOException upload exceptions
   */
  public void put(File argFile) throws IOException {
    // Attempts are counted from 1, so _numberOfRetries is the total number of tries, not retries
    // after the first; with zero or a negative value the loop never runs and the method returns
    // without uploading.
    for (int i = 1; i <= _numberOfRetries; i++) {
      byte[] response = null;
      // A fresh connection per attempt, since an HttpURLConnection cannot be reused after
      // connecting.
      HttpURLConnection httpCon = getUrlConnection();
      try {
        setHeaderFields(httpCon);
        httpCon.setRequestMethod("PUT");
        httpCon.setDoInput(true);
        httpCon.setDoOutput(true);

        // Setting up the streaming mode.
        long fileSize = argFile.length();
        // Fixed-length streaming sends the body without buffering the whole file in memory; the
        // length must match the bytes actually written or the write fails.
        httpCon.setFixedLengthStreamingMode(fileSize);
        
        // Setting up headers
        httpCon.setRequestProperty("content-type", "application/octet-stream");
        httpCon.setRequestProperty("content-length", String.valueOf(fileSize));
        httpCon.setRequestProperty("X-Xenvironment-SHA1", FileUtils.calculateSHA1(argFile));
        httpCon.connect();

        try (
          OutputStream out = httpCon.getOutputStream();
          FileInputStream inputStream = new FileInputStream(argFile)
        ) {
          IOUtils.copy(inputStream, out);
        }

        int httpResponseCode = httpCon.getResponseCode();
        // Any status outside 200-399 counts as failure; a 3xx is treated as success.
        boolean failed = httpResponseCode < HttpURLConnection.HTTP_OK || httpResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST;
        try (
          InputStream in = failed ? httpCon.getErrorStream() : httpCon.getInputStream();
          ByteArrayOutputStream out = new ByteArrayOutputStream()
        ) {
          // getErrorStream may return null when there is no error body.
          if (in != null) {
            IOUtils.copy(in, out);
            response = out.toByteArray();
          }
        } catch (IOException ex) {
          LOG.error("Unable to get response input stream.", ex);
        }

        // A failed status is thrown, so it is logged, waited on and retried like any other
        // failure, and the last one reaches the caller.
        if (!failed) {
          return;
        }
        throw new IOException("HTTP status " + httpResponseCode);

      } catch (IOException ex) {
        // Only an IOException reaches here; response is still null if it occurred before the body
        // was read, giving an empty message.
        final String encoding = response != null && httpCon.getContentEncoding() != null ? httpCon.getContentEncoding() : Charset.defaultCharset().name();
        final String respMessage = response != null ? new String(response, encoding) : "";
        LOG.error("Upload  attempt " + i + " of " + _numberOfRetries + " failed: " + respMessage, ex);
        
        try {
          LOG.info("Waiting for {} milliseconds.", _intervalBetweenRetriesInMillis);
          // With the defaults, five attempts with 5000 ms waits can delay up to 25 seconds,
          // including a wait after the last attempt before rethrowing.
          Thread.sleep(_intervalBetweenRetriesInMillis);
        }
        catch (InterruptedException ie) {
          LOG.info("CAUGHT EXCEPTION", ie);
          // Interrupted: no further attempt; the flag is kept for the caller.
          Thread.currentThread().interrupt();
          throw ex;
        }
        
        if (i == _numberOfRetries) {
          // The final attempt's exception is rethrown; earlier ones are only logged.
          throw ex;
        }
        
      } finally {
        // Runs on every path, including the early return on success.
        httpCon.disconnect();
      }
    }
  }

  
  /**
   * Set the interval between retries in milliseconds
   * @param argIntervalBetweenRetriesInMillis the interval between retries in milliseconds
   */
  public void setIntervalBetweenRetriesInMillis(int argIntervalBetweenRetriesInMillis) {
    _intervalBetweenRetriesInMillis = argIntervalBetweenRetriesInMillis;
  }
  
  /**
   * Get the interval between retries in milliseconds
   * @return the interval between retries in milliseconds
   */
  public int getIntervalBetweenRetriesInMillis() {
    return _intervalBetweenRetriesInMillis;
  }
  
  
  /**
   * Set the number of retries
   * @param argNumberOfRetries the number of retries
   */
  public void setNumberOfRetries(int argNumberOfRetries) {
    _numberOfRetries = argNumberOfRetries;
  }
  
  /**
   * Get the number of retries
   * @return the number of retries
   */
  public int getNumberOfRetries() {
    return _numberOfRetries;
  }

}
