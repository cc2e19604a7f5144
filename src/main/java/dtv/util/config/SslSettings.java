package dtv.util.config;

import java.util.Arrays;
import java.util.List;

/**
 * The SSL context type, protocols and cipher suites that connections may use.
 */
public class SslSettings {

  private final String _sslContextType;
  private final List<String> _protocols;
  private final List<String> _cipherSuites;

  /**
   * @param argSslContextType the {@code SSLContext} type, e.g. {@code TLS}
   * @param argProtocols the allowed protocols
   * @param argCipherSuites the allowed cipher suites
   */
  public SslSettings(String argSslContextType, List<String> argProtocols, List<String> argCipherSuites) {
    _sslContextType = argSslContextType;
    _protocols = argProtocols;
    _cipherSuites = argCipherSuites;
  }

  /** @return the {@code SSLContext} type */
  public String getSslContextType() {
    return _sslContextType;
  }

  /**
   * @param argSupported the supported protocols
   * @return the supported protocols that are allowed, in the supported order
   */
  public String[] getFilteredProtocols(String[] argSupported) {
    return filter(argSupported, _protocols);
  }

  /**
   * @param argSupported the supported cipher suites
   * @return the supported cipher suites that are allowed, in the supported order
   */
  public String[] getFilteredCipherSuites(String[] argSupported) {
    return filter(argSupported, _cipherSuites);
  }

  private static String[] filter(String[] argSupported, List<String> argAllowed) {
    return Arrays.stream(argSupported).filter(argAllowed::contains).toArray(String[]::new);
  }
}
