// Stand-in for the container VM's guest view of a java.net.NetworkInterface.
package valvirel.host.net;

import java.net.NetworkInterface;

public final class NetworkInterfaceStruct {
  final NetworkInterface host;

  public NetworkInterfaceStruct(NetworkInterface host) {
    this.host = host;
  }
}
