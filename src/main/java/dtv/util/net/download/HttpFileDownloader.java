package dtv.util.net.download;

import dtv.util.HttpStringUtils;
import dtv.util.net.HttpClient;
import dtv.util.net.Range;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * HTTP downloader - downloads file over HTTP.
 * A simple utility that downloads a desired file
 * from a specific URL.
 */
public class HttpFileDownloader extends HttpClient {

  private static final int BYTES_AT_A_TIME = 8192;

  /** HTTP code for no content. */
  private static final int HTTP_NO_CONTENT = 204;
  private static final Logger LOG = LogManager.getLogger(HttpFileDownloader.class);
  private boolean _hash;
  /**
   * Sleeps after every failed attempt, including the last one, before the exception is rethrown.
   */
  private int _intervalBetweenRetriesInMillis = 5000;
  /**
   * Total number of attempts, not extra retries: 1 means a single try. With 0 or less, the loop
   * never runs and download() returns without error or output.
   */
  private int _numberOfRetries = 1;
  private boolean _resume;

  /**
   * Downloads a new resource from a given URL and saves it to specified local
   * file.
   * 
   * @param argUrl the URL of the resource to download.
   * @param argLocalFile the name of the local file which should contain output
   *        recources.
   * @return object with hashes
   * @throws IOException {@link IOException}
   */
  public SetOfHashes downloadFile(URL argUrl, File argLocalFile) throws IOException {

    // Make sure the destination directory exists.
    File destinationPath = new File(FilenameUtils.getFullPath(argLocalFile.getAbsolutePath()));
    if(!destinationPath.isDirectory()){
      LOG.info("Path " + destinationPath + " did not exist, creating it.");
      FileUtils.forceMkdir(destinationPath);
    }

    long startAtByte = 0;
    boolean resume = false;
    SetOfHashes hashes = new SetOfHashes();
    // On resume, the existing bytes are hashed first and the file is opened for append, so the
    // hashes cover the whole file.
    if(_resume && argLocalFile.exists()){
        startAtByte = argLocalFile.length();
        resume = true;
        hashes.update(argLocalFile);
    }

    // Download the resource to the file.
    try (
        FileOutputStream fos = new FileOutputStream(argLocalFile, resume);
        OutputStream out = new BufferedOutputStream(hashes.wrap(fos));
    ) {

      download(argUrl, out, startAtByte, null);
    }

    return hashes;
  }

  /**
   * Downloads a new resource from a given URL and returns byte array.
   * 
   * @param argUrl the URL of the resource to download.
   * @return byte array containing all downloaded byte
   * @throws IOException {@link IOException}
   */
  public byte[] downloadFileToByteArray(URL argUrl) throws IOException {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    download(argUrl, outputStream, 0, null);
    return outputStream.toByteArray();
  }
  
  /**
   * Downloads a new resource from a given URL and returns a byte array with query params
   *
   * @param argUrl the URL of the resource to download.
   * @param argParamMap the query parameters to add to the request URL
   * @return byte array containing all downloaded byte
   * @throws IOException {@link IOException}
   */
  public byte[] downloadFileToByteArray(URL argUrl, Map<String,String> argParamMap) throws IOException {

    String URIEncoded = HttpStringUtils.encodeQueryParams(argParamMap);

    URL urlWithParams = new  URL(argUrl.toString()+"?"+URIEncoded);

    return downloadFileToByteArray(urlWithParams);
  }

  /**
   * Version of downloadFileToByteArray that allows caller to specify additional download parameters.
   *
   * @param argUrl the URL of the resource to download.
   * @param acceptHeader The acceptHeader value to set for the Accept request header.
   * @return byte array containing all downloaded byte
   * @throws IOException {@link IOException}
   */
  public byte[] downloadFileToByteArray(URL argUrl, String acceptHeader) throws IOException {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    download(argUrl, outputStream, 0, acceptHeader);
    return outputStream.toByteArray();
  }

  public int getIntervalBetweenRetriesInMillis() {
    return _intervalBetweenRetriesInMillis;
  }

  public int getNumberOfRetries() {
    return _numberOfRetries;
  }

  public void setHash(boolean argShouldHash) {
    this._hash = argShouldHash;
  }

  public void setIntervalBetweenRetriesInMillis(int argIntervalBetweenRetriesInMillis) {
    _intervalBetweenRetriesInMillis = argIntervalBetweenRetriesInMillis;
  }

  public void setNumberOfRetries(int argNumberOfRetries) {
    _numberOfRetries = argNumberOfRetries;
  }

  /**
   * Whether we should resume the download if the file already exists.
   * 
   * @param argShouldResume true if the download should be resumed.
   */
  public void setResume(boolean argShouldResume) {
    this._resume = argShouldResume;
  }

  /**
   * Downloads a new resource from a given URL and writes downloaded bytes to
   * the specified output stream.
   * 
   * @param argFileUrl the URL of the resource to download.
   * @param argOutputStream the output stream which should receive downloaded
   *        resources.
   * @param argStartAtByte the byte offset of the resource at which the download
   *        starts
   * @param acceptHeader If you want to include the Accept request header, specify its value, otherwise null or empty string.
   * @throws IOException {@link IOException}
   */
  private void download(URL argFileUrl, OutputStream argOutputStream, long argStartAtByte, String acceptHeader) throws IOException {

    // Rebuilt from protocol, host, port, encoded path and query; the URL's fragment is dropped.
    String query = argFileUrl.getQuery() == null ? "" : "?" + argFileUrl.getQuery();
    URL encodedFileUrl = new URL(argFileUrl.getProtocol(), argFileUrl.getHost(), argFileUrl.getPort(), urlEncodeFileSpec(argFileUrl.getPath()) + query);
    // Read by getUrlConnection() in the superclass, so it must be set before the loop.
    _requestUrl = encodedFileUrl;
    LOG.info("Downloading file from " + argFileUrl);

    DownloadProgressTracker tracker = new DownloadProgressTracker(argStartAtByte);

    // Download the resource to the output stream, retrying on failure
    int i = 1;
    while(i <= _numberOfRetries) {
      HttpURLConnection urlConnection = getUrlConnection();
      setHeaderFields(urlConnection);
      if(acceptHeader != null && !acceptHeader.isEmpty()){
        urlConnection.setRequestProperty("Accept", acceptHeader);
      }
      if (!_hash) {
        // Asks the server side not to produce a hash for this download.
        urlConnection.setRequestProperty("skipHash", "true");
      }
      LOG.info("Downloading file, retry " + i + " of " + _numberOfRetries + ".");

      long currentStart = tracker.getResumeMarker();
      // The Range header is sent only when some bytes are already held, either from an existing
      // file or an earlier failed attempt.
      if(currentStart > 0) {
        urlConnection.setRequestProperty("Range", new Range(currentStart).toString());
        LOG.info("Resuming download at byte " + currentStart);
      }
      //. . . OK, ready to download the file into the output stream.
      try (BufferedInputStream remoteStream = new BufferedInputStream(urlConnection.getInputStream())) {
        LOG.info(() -> {
          StringBuilder sb = new StringBuilder("response headers:");
          Map<String, List<String>> headers = urlConnection.getHeaderFields();
          for (Map.Entry<String,List<String>> e : headers.entrySet()) {
            sb.append("\n> ");
            if (e.getKey() != null) {
              sb.append(e.getKey()).append(": ");
            }
            sb.append(e.getValue().stream().collect(Collectors.joining(",")));
          }
          return sb.toString();
        });

        // A 204 ends the download with nothing written, and no completeness check is made.
        if(urlConnection.getResponseCode() == HTTP_NO_CONTENT) {
          LOG.info("No content (HTTP 204).");
          break;
        }
        // This is -1 when the server sends no length; the tracker is then not told, and
        // verifyComplete() accepts whatever arrived.
        long totalBytes = urlConnection.getContentLengthLong();
        if (totalBytes >= 0) {
          tracker.setContentLength(totalBytes);
        }

        byte[] readBytes = new byte[BYTES_AT_A_TIME];
        for(int numberOfReadBytes; (numberOfReadBytes = remoteStream.read(readBytes)) != -1;) {
          argOutputStream.write(readBytes, 0, numberOfReadBytes);
          tracker.addDownloadedBytes(numberOfReadBytes);
        }
        argOutputStream.flush();
        tracker.verifyComplete();
        LOG.info("Download complete.");
        return;
      } catch (Exception ex) {
        LOG.error("Download attempt " + i + " of " + _numberOfRetries + " failed: " + ex.getMessage(), ex);
        try {
          LOG.info("Waiting for {} milliseconds.", _intervalBetweenRetriesInMillis);
          Thread.sleep(_intervalBetweenRetriesInMillis);
        } catch (InterruptedException e) {
          LOG.info("CAUGHT EXCEPTION", e);
          // Interrupted: no further attempt; the flag is kept for the caller.
          Thread.currentThread().interrupt();
          throw ex;
        }
        if(i == _numberOfRetries) {
          // The tracker is not advanced on the last attempt, since no further request follows.
          throw ex;
        }
        tracker.setResumeMarker();
      }
      i++;
    }
  }

  private String urlEncodeFileSpec(String argFileSpec) {
    List<String> pathComponentList = Arrays.asList(argFileSpec.split("/"));
    // URLEncoder does form encoding, so "+" is turned back into "%20" for paths; a "%" not
    // followed by two hex digits becomes "%25".
    pathComponentList.replaceAll(pathComponent -> {
      try {
        return URLEncoder.encode(pathComponent, "UTF-8")
          .replaceAll("\\+", "%20")
          .replaceAll("%(?![0-9a-fA-F]{2})", "%25");
      } catch (UnsupportedEncodingException ignored) {
        return pathComponent; // Leave the component unencoded if UTF-8 is unsupported
      }
    });
    StringBuilder reconstitutedUrlFileSpecComponent = new StringBuilder();
    pathComponentList.forEach(pathComponent -> reconstitutedUrlFileSpecComponent.append("/").append(pathComponent));
    String urlEncodedFileSpec = reconstitutedUrlFileSpecComponent.toString();
    // Drops the leading slash added above. Because split drops trailing empty strings, a trailing
    // "/" on the path is lost.
    return urlEncodedFileSpec.substring(1);
  }
}
