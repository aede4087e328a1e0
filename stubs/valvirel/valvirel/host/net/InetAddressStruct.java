// Stand-in for the container VM's guest view of a java.net.InetAddress: here the guest runs on the
// host JDK, so the struct carries the host address itself.
package valvirel.host.net;

import java.net.InetAddress;

public final class InetAddressStruct {
  private InetAddress host;

  public InetAddressStruct(InetAddress host) {
    this.host = host;
  }

  public InetAddress getHost() {
    return host;
  }

  public void setHost(InetAddress host) {
    this.host = host;
  }

  public String getHostname() {
    return host.getHostName();
  }
}
