// Stand-in for the container VM's converter between guest and host InetAddress values.
package valvirel.host.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class InetAddressBackend {
  public static InetAddress fromStruct(InetAddressStruct struct) {
    return struct == null ? null : struct.getHost();
  }

  public static InetAddressStruct toStruct(InetAddress address) {
    return address == null ? null : new InetAddressStruct(address);
  }

  // The guest's view of a local address.
  public static InetAddressStruct getLocalHost(InetAddress address) {
    return toStruct(address);
  }

  // The local host, or the loopback address when the host name does not resolve.
  public static InetAddress getValidLocalHost() {
    try {
      return InetAddress.getLocalHost();
    } catch (UnknownHostException e) {
      return InetAddress.getLoopbackAddress();
    }
  }

  private InetAddressBackend() {
  }
}
