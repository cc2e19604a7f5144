package dtv.util.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility to help find the IP addresses assigned to the local machine.
 *
 */
public final class LocalIPAddressUtil {

    private static final Logger LOG = LogManager.getLogger(LocalIPAddressUtil.class);

    /**
     * Returns the first available IP address bound to this machine.  Loops through network interfaces and returns the
     * first IP address found.  Use arguments to limit to IPV4 addresses.  Use arguments to avoid returning the local
     * ip address 127.0.0.1.
     *
     * @param argLimitToIPV4 if true, limit to IPV4 addresses.
     * @param argExcludeLocal if true, will avoid 127.0.0.1.
     * @return a String IP address that matched the arguments or null if nothing found.
     */
    public static final String getFirstIPAddress(boolean argLimitToIPV4, boolean argExcludeLocal) {

        try {
            // The order follows whatever NetworkInterface returns, so "first" depends on the
            // platform's interface order and is not guaranteed to be stable across hosts.
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();

            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                Enumeration<InetAddress> iaddresses = iface.getInetAddresses();

                while (iaddresses.hasMoreElements()) {
                    boolean matchIPFormat = true;
                    boolean notExcluded = true;

                    final String address = iaddresses.nextElement().getHostAddress();

                    if (argLimitToIPV4) {
                        // IPv6 text fails this pattern, so those addresses are skipped rather than
                        // ending the search.
                        matchIPFormat = InetUtils.IP_V4_PATTERN.matcher(address).matches();
                    }

                    if (argExcludeLocal) {
                        notExcluded = !"127.0.0.1".equalsIgnoreCase(address);
                    }

                    if (address != null && notExcluded && matchIPFormat) {
                        return address;
                    }
                }
            }
            return null;
        } catch (SocketException ex) {
            // A socket failure is logged and reported as null, the same result as finding no
            // match.
            LOG.error("Exception caught trying to find IP address", ex);
            return null;
        }
    }

}
