/*
 * Checks an HTTPS host name against the SSL session's peer host and returns true for every call,
 * logging a warning for a mismatched pair unless that pair is among the last ten recorded, of
 * which the oldest is dropped first.
 */
package dtv.util.net;

import java.util.LinkedList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DtvHostnameVerifier implements HostnameVerifier {
  private static final Logger logger_ = LogManager.getLogger(DtvHostnameVerifier.class);

  private final LinkedList<String> hosts_ = new LinkedList<>();

  @Override
  public boolean verify(String argUrlHostName, SSLSession argSession) {
    String hostPair = argUrlHostName + ":" + argSession.getPeerHost();
    if (!hosts_.contains(hostPair)) {
      if (!argUrlHostName.equalsIgnoreCase(argSession.getPeerHost())) {
        logger_.warn("Warning: URL Host: " + argUrlHostName + " vs. " + argSession.getPeerHost());
        hosts_.add(hostPair);
        if (hosts_.size() > 10) {
          hosts_.removeFirst();
        }
      }
    }
    return true;
  }
}
