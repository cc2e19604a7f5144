package dtv.util.net;

import dtv.util.CompositeObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Parses a host string {@code commType://host:port;name=value;...}, e.g. {@code tcp://localhost:7000;timeout=6000}.
 */
public class HostDescriptor {

  private final String commType_;
  private final String hostNameOrAddr_;
  private final int port_;
  private final Collection<CompositeObject.TwoPiece<String, String>> parameters_ = new ArrayList<>();

  /**
   * @param argHostString the host string
   */
  public HostDescriptor(String argHostString) {
    String[] parts = argHostString.split(";");
    String address = parts[0];
    int typeEnd = address.lastIndexOf("://");
    commType_ = typeEnd < 0 ? null : address.substring(address.lastIndexOf('/', typeEnd - 1) + 1, typeEnd);
    address = address.substring(typeEnd < 0 ? 0 : typeEnd + 3);
    int colon = address.lastIndexOf(':');
    hostNameOrAddr_ = colon < 0 ? address : address.substring(0, colon);
    port_ = colon < 0 ? -1 : Integer.parseInt(address.substring(colon + 1));
    for (int i = 1; i < parts.length; i++) {
      String[] param = parts[i].split("=", 2);
      parameters_.add(new CompositeObject.TwoPiece<>(param[0].trim(), param.length > 1 ? param[1].trim() : ""));
    }
  }

  /** @return the communication type, e.g. {@code tcp} or {@code ssl}; null if none is given */
  public String getCommType() {
    return commType_;
  }

  /** @return the host name or address */
  public String getHostNameOrAddr() {
    return hostNameOrAddr_;
  }

  /** @return the port, or -1 if none is given */
  public int getPort() {
    return port_;
  }

  /** @return the parameters as name and value, in the order given */
  public Collection<CompositeObject.TwoPiece<String, String>> getParameters() {
    return parameters_;
  }
}
