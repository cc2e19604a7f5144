package dtv.util.net;

import dtv.util.crypto.EncString;
import dtv.util.password.IPasswordHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;

/**
 * Base of the HTTP clients: opens connections to the request URL, through a proxy if one is set, and adds the
 * authorization headers.
 */
public class HttpClient {

  /** The URL that connections are opened to. */
  protected URL _requestUrl;

  private int _connectTimeout;
  private int _readTimeout;
  private String _userName;
  private IPasswordHolder _passwordHolder;
  private String _proxyHost;
  private int _proxyPort;
  private String _proxyUserName;
  private EncString _proxyPassword;
  private String _requestAuthorization;
  private boolean _trustAnyHostname;

  /**
   * Makes a client whose request URL is set later.
   */
  public HttpClient() {
  }

  /**
   * @param argUrl the request URL
   */
  public HttpClient(URL argUrl) {
    _requestUrl = argUrl;
  }

  /**
   * @return the encoding of request bodies, UTF-8
   */
  public Charset getRequestEncoding() {
    return StandardCharsets.UTF_8;
  }

  /**
   * Posts a body to the request URL.
   *
   * @param argBody the request body, sent in the request encoding
   * @return the response body
   * @throws IOException if the request fails or the server answers with an error status
   */
  public String post(String argBody) throws IOException {
    HttpURLConnection con = getUrlConnection();
    con.setRequestMethod("POST");
    con.setDoOutput(true);
    setHeaderFields(con);
    try (OutputStream out = con.getOutputStream()) {
      out.write(argBody.getBytes(getRequestEncoding()));
    }
    try (InputStream in = con.getInputStream()) {
      return new String(in.readAllBytes(), getRequestEncoding());
    }
  }

  /** @param argTimeout the connect timeout in milliseconds */
  public void setConnectTimeout(int argTimeout) {
    _connectTimeout = argTimeout;
  }

  /** @param argPasswordHolder gives the password for HTTP Basic authorization */
  public void setPasswordHolder(IPasswordHolder argPasswordHolder) {
    _passwordHolder = argPasswordHolder;
  }

  /** @param argProxyHost the proxy host; none if null */
  public void setProxyHost(String argProxyHost) {
    _proxyHost = argProxyHost;
  }

  /** @param argProxyPassword the password for proxy authorization */
  public void setProxyPassword(EncString argProxyPassword) {
    _proxyPassword = argProxyPassword;
  }

  /** @param argProxyPort the proxy port */
  public void setProxyPort(int argProxyPort) {
    _proxyPort = argProxyPort;
  }

  /** @param argProxyUserName the user name for proxy authorization */
  public void setProxyUserName(String argProxyUserName) {
    _proxyUserName = argProxyUserName;
  }

  /** @param argTimeout the read timeout in milliseconds */
  public void setReadTimeout(int argTimeout) {
    _readTimeout = argTimeout;
  }

  /** @param argAuthorization the {@code Authorization} header value, used instead of Basic authorization */
  public void setRequestAuthorization(String argAuthorization) {
    _requestAuthorization = argAuthorization;
  }

  /** @param argUrl the request URL */
  public void setRequestUrl(URL argUrl) {
    _requestUrl = argUrl;
  }

  /** @param argTrustAnyHostname true to accept any certificate and host name over HTTPS */
  public void setTrustAnyHostname(boolean argTrustAnyHostname) {
    _trustAnyHostname = argTrustAnyHostname;
  }

  /** @param argUserName the user name for HTTP Basic authorization */
  public void setUserName(String argUserName) {
    _userName = argUserName;
  }

  /**
   * Opens a connection to the request URL, through the proxy if one is set, with the timeouts.
   *
   * @return the connection, not yet connected
   * @throws IOException if the connection cannot be opened
   */
  protected HttpURLConnection getUrlConnection() throws IOException {
    HttpURLConnection con = (HttpURLConnection) (_proxyHost == null ? _requestUrl.openConnection()
        : _requestUrl.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(_proxyHost, _proxyPort))));
    con.setConnectTimeout(_connectTimeout);
    con.setReadTimeout(_readTimeout);
    if (_trustAnyHostname && con instanceof HttpsURLConnection) {
      try {
        ((HttpsURLConnection) con).setSSLSocketFactory(
            SslUtils.getSSLContext(null, new TrustManager[] {new TrustAnyTrustManager()}, null).getSocketFactory());
      } catch (GeneralSecurityException ex) {
        throw new IOException(ex);
      }
      ((HttpsURLConnection) con).setHostnameVerifier(new DtvHostnameVerifier());
    }
    return con;
  }

  /**
   * Adds {@code Authorization}, the request authorization if set, else Basic from the user name and password, and
   * {@code Proxy-Authorization} when a proxy user is set.
   *
   * @param argConnection the connection, not yet connected
   */
  protected void setHeaderFields(HttpURLConnection argConnection) {
    if (_requestAuthorization != null) {
      argConnection.setRequestProperty("Authorization", _requestAuthorization);
    } else if (_userName != null) {
      argConnection.setRequestProperty("Authorization",
          basic(_userName, _passwordHolder == null ? null : _passwordHolder.getPassword()));
    }
    if (_proxyUserName != null) {
      argConnection.setRequestProperty("Proxy-Authorization", basic(_proxyUserName, _proxyPassword));
    }
  }

  private static String basic(String argUserName, EncString argPassword) {
    String password = argPassword == null ? "" : new String(argPassword.toCharArray());
    return "Basic " + Base64.getEncoder().encodeToString((argUserName + ":" + password).getBytes(StandardCharsets.UTF_8));
  }
}
