// Stand-in for the container VM's converter between guest and host NetworkInterface values.
package valvirel.host.net;

import java.net.NetworkInterface;

public final class NetworkInterfaceBackend {
  public static NetworkInterface fromStruct(NetworkInterfaceStruct struct) {
    return struct == null ? null : struct.host;
  }

  public static NetworkInterfaceStruct toStruct(NetworkInterface networkInterface) {
    return networkInterface == null ? null : new NetworkInterfaceStruct(networkInterface);
  }

  private NetworkInterfaceBackend() {
  }
}
