/*
 * Checks which names and addresses count as the local host. It also checks that the first reported
 * IPv4 address is one of this machine's non-loopback IPv4 addresses, or null when there is none.
 */
package dtv.util.net;

import static dtv.util.net.LocalhostVerifier.isLocalhost;
import static org.junit.jupiter.api.Assertions.*;

import java.net.*;
import java.util.List;
import org.junit.jupiter.api.Test;

class LocalhostVerifierTest {
  @Test
  void localNamesAndAddresses() throws Exception {
    assertTrue(isLocalhost("localhost"));
    assertTrue(isLocalhost("127.0.0.1"));
    assertTrue(isLocalhost(InetAddress.getLocalHost().getHostName()));
    // An address from a range set aside for documentation, not expected on this host.
    assertFalse(isLocalhost("198.51.100.254"));
    assertFalse(isLocalhost(null));
    // Collects every non-loopback IPv4 address on the machine's interfaces to compare against.
    List<String> v4 = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
        .filter(a -> a instanceof Inet4Address).map(InetAddress::getHostAddress)
        .filter(a -> !a.equals("127.0.0.1")).toList();
    String ip = LocalIPAddressUtil.getFirstIPAddress(true, true);
    if (v4.isEmpty()) {
      assertNull(ip);
    } else {
      assertTrue(v4.contains(ip), ip);
      assertTrue(isLocalhost(ip));
    }
  }
}
