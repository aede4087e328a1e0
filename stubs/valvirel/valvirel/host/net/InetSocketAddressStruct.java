// Stand-in for the container VM's guest view of a java.net.InetSocketAddress.
package valvirel.host.net;

public final class InetSocketAddressStruct {
  private InetAddressStruct address;
  private int port;

  // Nothing here reads the host name.
  public void setHost(String host) {
  }

  public InetAddressStruct getAddress() {
    return address;
  }

  public void setAddress(InetAddressStruct address) {
    this.address = address;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }
}
