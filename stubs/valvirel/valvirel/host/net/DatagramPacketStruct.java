// Stand-in for the container VM's guest view of a java.net.DatagramPacket.
package valvirel.host.net;

public final class DatagramPacketStruct {
  private byte[] buffer;
  private int offset;
  private int length;
  private int bufferLength;
  private InetAddressStruct address;
  private int port = -1;

  public DatagramPacketStruct(byte[] buffer, int offset, int length, InetAddressStruct address, int port) {
    this.buffer = buffer;
    this.offset = offset;
    this.length = length;
    this.bufferLength = length;
    this.address = address;
    this.port = port;
  }

  public byte[] getBuffer() {
    return buffer;
  }

  public void setBuffer(byte[] buffer) {
    this.buffer = buffer;
  }

  public int getOffset() {
    return offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public int getLength() {
    return length;
  }

  public void setLength(int length) {
    this.length = length;
  }

  public int getBufferLength() {
    return bufferLength;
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
