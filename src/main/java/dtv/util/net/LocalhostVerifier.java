/*
 * Decides whether a string names the machine this code runs on. isLocalhost accepts the loopback
 * IPv4 literal or "localhost" at once. It sends strings that match the IPv4 or IPv6 pattern to a
 * scan of the addresses on every network interface, and all other strings to hostname checks.
 * Hostname checks compare against Java's local host name, then against environment variables on
 * Windows or the output of "hostname -a" on Unix-like systems. Lookup failures are logged and
 * count as no match.
 */
package dtv.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalhostVerifier {

    private static final Logger logger_ = LogManager.getLogger(LocalhostVerifier.class);

    private static final String LOCAL_HOST_NAME = "localhost";
    private static final String LOCAL_HOST_IP = "127.0.0.1";
    /**
     * Accepts 0 to 255: "250" matches through 25[0-5] and "199" through [01]?[0-9][0-9]?, while
     * "256" matches no branch.
     */
    private static final String OCTET_REGEX = "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

    private static final Pattern ipV4Pattern_ =
        Pattern.compile(
            "^(?:" + OCTET_REGEX + "\\.){3}" + OCTET_REGEX + "$");

    /**
     * Needs three to seven colon-ended groups of up to four hex digits, then a final group of one
     * to four, so "0:0:0:0:0:0:0:1" matches with seven "0:" groups before "1".
     */
    private static final Pattern ipV6Pattern_ =
        Pattern.compile(
            "^(?:[0-9a-f]{0,4}:){3,7}[0-9a-f]{1,4}((%|::)[0-9a-z]*)?$",
            Pattern.CASE_INSENSITIVE);


    public static final boolean isLocalhost(final String argAddressOrName) {
        if (argAddressOrName == null) {
            return false;
        }
        if (argAddressOrName.equals(LOCAL_HOST_IP)
            || argAddressOrName.equalsIgnoreCase(LOCAL_HOST_NAME)) {
            return true;
        }
        if (ipV4Pattern_.matcher(argAddressOrName).matches()
            || ipV6Pattern_.matcher(argAddressOrName).matches()) {
            return isAddressBelongsToLocalhost(argAddressOrName);
        } else {
            return isHostnameBelongsToLocalhost(argAddressOrName);
        }
    }

    private static final boolean isAddressBelongsToLocalhost(
        final String argIPAddress) {
        try {
            for (Enumeration<? extends NetworkInterface> interfaces =
                NetworkInterface.getNetworkInterfaces();
                interfaces.hasMoreElements();) {
                NetworkInterface interf = interfaces.nextElement();
                for (Enumeration<? extends InetAddress> addresses =
                    interf.getInetAddresses();
                    addresses.hasMoreElements();) {
                    String tmpAddress =
                        addresses.nextElement().getHostAddress();
                    if (argIPAddress.equals(tmpAddress)) {
                        return true;
                    }
                }
            }
        } catch (SocketException ex) {
            // The failure is logged and the method falls through to false.
            logger_.error("Exception caught trying to find IP address", ex);
        }
        return false;
    }

    private static final boolean isHostnameBelongsToLocalhost(
        final String argHostname) {
        // check on Java's built-in static method for computer name
        try {
            if (argHostname
                .equalsIgnoreCase(InetAddress.getLocalHost().getHostName())) {
                return true;
            }
        } catch (UnknownHostException ex) {
            logger_.error(
                "Exception caught trying to obtain " + "local hostname",
                ex);
        }
        // Lowercasing lets "Windows" hit "win" and "Linux" hit "nux". Any other OS gets only the
        // Java host-name check above.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("win") >= 0) {
            // check on 'COMPUTERNAME' and 'HOSTNAME' environment variables
            Map<String, String> env = System.getenv();
            // A missing variable gives null, and equalsIgnoreCase(null) is false, so an unset
            // variable never matches.
            if (argHostname.equalsIgnoreCase(env.get("COMPUTERNAME"))) {
                return true;
            }
            if (argHostname.equalsIgnoreCase(env.get("HOSTNAME"))) {
                return true;
            }
        } else if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0) {
            // *nix systems, check on the output of the *nix 'hostname -a'
            // system command
            String[] names = getUnixHostnames().split("\\s+");
            // Each name that "hostname -a" prints is compared case-insensitively.
            for (String tmpHostname: names) {
                if (argHostname.equalsIgnoreCase(tmpHostname)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String getUnixHostnames() {
        try {
            Process proc = Runtime.getRuntime().exec("hostname -a");
            try (InputStream stream = proc.getInputStream();
                Scanner scanner =
                    new Scanner(stream).useDelimiter("\\A")) {
                return scanner.hasNext() ? scanner.next() : "";
            }
        } catch (IOException ex) {
            logger_.error(
                "Exception caught trying to obtain " + "local hostname",
                ex);
            // A failed exec or read yields an empty string, which the caller splits and compares
            // like normal output.
            return "";
        }
    }
}
