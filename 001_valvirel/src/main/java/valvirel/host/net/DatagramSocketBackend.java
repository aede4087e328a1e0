package valvirel.host.net;

import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.core.utils.FieldAccess;
import valvirel.host.misc.SocketUtils;

// Represents the backend of {@link java.net.DatagramSocket} and {@link java.net.MulticastSocket} classes.
@Inaccessible
public class DatagramSocketBackend {
  /**
   * These rule interceptors are shared by every backend instance.
   */
  private static final NetworkSecurityInterceptor BIND_SECURITY_INTERCEPTOR    = NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_BIND);
  private static final NetworkSecurityInterceptor CONNECT_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_CONNECT);

  private final DatagramSocket socket;
  private final DatagramPacket receivePacket;
  private final DatagramPacket sendPacket;
  private final SocketUtils socketUtils;

  /**
   * Constructs a new backend wrapping the given socket.
   * Used by attachToPrime.
   *
   * @param impl instance of {@link java.net.DatagramSocket}
   * @throws SocketException if a SocketException occurs
   */
  private DatagramSocketBackend(DatagramSocket impl) throws SocketException {
    socket = impl;
    socketUtils = new SocketUtils(socket);
    // These placeholder packets are reused by every receive and send on this backend, which
    // rewrite all their fields each time.
    receivePacket = new DatagramPacket(new byte[1], 0, 1);
    sendPacket = new DatagramPacket(new byte[1], 0, 1);
  }

  /**
   * The multicast methods below cast the socket to MulticastSocket. For a channel socket that is
   * not one, they throw ClassCastException.
   */
  public DatagramSocketBackend(DatagramChannel datagramChannel) {
    socket = datagramChannel.socket();
    socketUtils = new SocketUtils(socket);
    receivePacket = new DatagramPacket(new byte[1], 0, 1);
    sendPacket = new DatagramPacket(new byte[1], 0, 1);
  }

  public static DatagramSocketBackend attachToPrime(Object instance, boolean isMulticast) throws SocketException {
    try {
      // Always backed by an unbound multicast socket
      final DatagramSocket socket = new MulticastSocket((SocketAddress) null);
      socket.setReuseAddress(false);
      return new DatagramSocketBackend(socket);
    }
    catch (IOException e) {
      // Only the message of the IOException is kept; its type and stack trace are dropped.
      throw new SocketException(e.getMessage());
    }
  }

  /**
   * Binds the socket to the specified address and port, if allowed by the bind rules.
   * If no address is given, or binding to it fails with a SocketException, the socket
   * is bound to the wildcard address instead (or to the given address if there was one).
   *
   * @param addressStruct  a struct describing the address
   * @param port           the port
   * @throws SocketException if a SocketException occurs
   */
  public void bind(InetAddressStruct addressStruct, int port) throws SocketException {
    // A null struct, or one that fromStruct maps to null, leaves address null, which
    // InetSocketAddress treats as the wildcard address.
    InetAddress address = null;
    if (addressStruct != null) {
      address = InetAddressBackend.fromStruct(addressStruct);
    }

    if (address != null) {
      try {
        // A bind denied by the rules is reported with the same BindException message as a real
        // port conflict.
        if (!BIND_SECURITY_INTERCEPTOR.isAllowed(address.getHostAddress(), port)) {
          throw new BindException("Address already in use");
        }
        // Pass bind request to the real socket
        socket.bind(new InetSocketAddress(address, port));
        return;
      } catch (BindException be) {
        // Re-throw the BindException so it can be handled as a special case
        throw new BindException(be.getMessage());
      } catch (SocketException e) {
        // Any other SocketException is logged and falls through to the second bind attempt.
        VMLog.errorWithTrace(e.toString());
      }
    }

    // The rule check here uses the valid local host address, but the bind uses address. That is
    // the wildcard when none was given, or the same address if the first attempt failed.
    if (!BIND_SECURITY_INTERCEPTOR.isAllowed(
      InetAddressBackend.getValidLocalHost().getHostAddress(), port)) {
      throw new BindException("Address already in use");
    }
    socket.bind(new InetSocketAddress(address, port));
  }

  /**
   * Connects the datagram socket to the given address and port, if allowed by the connect rules.
   *
   * @param addressStruct address to connect to
   * @param port port to connect to
   */
  public void connect(InetAddressStruct addressStruct, int port) {
    // A null address skips the rule check and is passed to DatagramSocket.connect, which rejects a
    // null address with IllegalArgumentException.
    final InetAddress address = InetAddressBackend.fromStruct(addressStruct);
    if (address != null) {
      if (!CONNECT_SECURITY_INTERCEPTOR.isAllowed(address.getHostAddress(), port)) {
        // A denied connect surfaces as IllegalArgumentException, not as a SocketException.
        throw new IllegalArgumentException("Connection refused");
      }
    }
    socket.connect(address, port);
  }

  /**
   * Disconnects the socket.
   */
  public void disconnect() {
    socket.disconnect();
  }

  /**
   * Receives a datagram packet from a socket (i.e. the other end of the connection)
   * and inserts it into the packet parameter.
   *
   * @param packetStruct  the datagram packet by reference
   * @return              the datagram packet by reference
   * @throws IOException  if an IOException occurs
   */
  public DatagramPacketStruct receive(DatagramPacketStruct packetStruct) throws IOException {
    Thread current = Thread.currentThread();
    long start;

    try {

      // The receiving mark for this thread is cleared in the finally block on every exit path,
      // including timeouts.
      socketUtils.setReceiving(current, true);

      // Set up the timeout sequence
      start = 0;
      // start stays 0 when no user timeout is set. A SocketTimeoutException is then swallowed and
      // the receive retried indefinitely.
      if (socketUtils.getUserTimeout() > 0) {
        start = System.currentTimeMillis();
      }

      // The struct's own array is installed as the packet buffer, so the received bytes land
      // directly in the caller's buffer.
      PrivilegedAccessor.setBuf(receivePacket, packetStruct.getBuffer());
      PrivilegedAccessor.setOffset(receivePacket, packetStruct.getOffset());
      PrivilegedAccessor.setLength(receivePacket, packetStruct.getLength());
      PrivilegedAccessor.setBufLength(receivePacket, packetStruct.getBufferLength());
      PrivilegedAccessor.setAddress(receivePacket, InetAddressBackend.fromStruct(packetStruct.getAddress()));
      PrivilegedAccessor.setPort(receivePacket, packetStruct.getPort());

      // The loop ends only once hasData is true. If it is already true on entry, no receive is
      // issued and the packet's fields are copied back as installed.
      while (!socketUtils.hasData) {
        try {
          socket.receive(receivePacket);
          socketUtils.hasData = true;
        } catch (SocketTimeoutException e) {
          if (start > 0) {
            long end = System.currentTimeMillis();

            // throw timeout exception
            if (socketUtils.hasTimeoutExpired(end - start)) throw e;
          }
        }
      }

      // After a receive, DatagramPacket's length is the size of the datagram received, not the
      // size of the buffer.
      final int newlength = receivePacket.getLength();

      packetStruct.setBuffer(receivePacket.getData());
      packetStruct.setOffset(receivePacket.getOffset());
      packetStruct.setLength(newlength);
      // The sender's address and port overwrite what the caller put in the struct.
      packetStruct.setAddress(InetAddressBackend.toStruct(receivePacket.getAddress()));
      packetStruct.setPort(receivePacket.getPort());
    }
    finally {
      socketUtils.setReceiving(current, false);
    }

    return packetStruct;
  }

  /**
   * Sends the packet across the network.
   *
   * @param packetStruct  the packet to be sent
   * @throws IOException  if an IOException occurs
   */
  public void send(DatagramPacketStruct packetStruct) throws IOException {
    // Fields are installed directly, so the struct must already be consistent; DatagramPacket's
    // own setter checks are not applied here.
    PrivilegedAccessor.setBuf(sendPacket, packetStruct.getBuffer());
    PrivilegedAccessor.setOffset(sendPacket, packetStruct.getOffset());
    PrivilegedAccessor.setLength(sendPacket, packetStruct.getLength());
    PrivilegedAccessor.setBufLength(sendPacket, packetStruct.getBufferLength());
    PrivilegedAccessor.setAddress(sendPacket, InetAddressBackend.fromStruct(packetStruct.getAddress()));
    PrivilegedAccessor.setPort(sendPacket, packetStruct.getPort());

    socket.send(sendPacket);

    // The packet's address and port are copied back so the struct reflects what the send used.
    packetStruct.setAddress(InetAddressBackend.toStruct(sendPacket.getAddress()));
    packetStruct.setPort(sendPacket.getPort());
  }

  /**
   * Closes the socket.
   */
  public synchronized void close() {
    socket.close();
  }

  /**
   * Returns true if the socket is closed and false otherwise.
   *
   * @return true if the socket is closed and false otherwise.
   */
  public boolean isClosed() {
    return socket.isClosed();
  }

  /**
   * Sets the Time To Live as a byte value.
   *
   * @param ttl the TTL value to be set in the underlying multicast socket
   * @throws IOException if an IO exception occurs
   */
  public void setTTL(byte ttl) throws IOException {
    ((MulticastSocket) socket).setTTL(ttl);
  }

  /**
   * Returns the current Time To Live of the socket.
   *
   * @return byte the current Time To Live of the socket.
   * @throws IOException if an IO exception occurs
   */
  public byte getTTL() throws IOException {
    return ((MulticastSocket) socket).getTTL();
  }

  /**
   * Sets the Time To Live as an int value.
   *
   * @param ttl the time to live value
   * @throws IOException if an IO exception occurs
   */
  public void setTimeToLive(int ttl) throws IOException {
    ((MulticastSocket) socket).setTimeToLive(ttl);
  }

  /**
   * Returns the current Time To Live of the socket.
   *
   * @return int the current Time To Live of the socket.
   * @throws IOException if an IO exception occurs
   */
  public int getTimeToLive() throws IOException {
    return ((MulticastSocket) socket).getTimeToLive();
  }

  /**
   * Join a multicast group.
   *
   * @param addressStruct holds the multicast address to join
   * @throws IOException if an IO exception occurs
   */
  public void join(InetAddressStruct addressStruct) throws IOException {
    ((MulticastSocket) socket).joinGroup(InetAddressBackend.fromStruct(addressStruct));
  }

  /**
   * Leave a multicast group.
   *
   * @param addressStruct object holding the multicast address to leave
   * @throws IOException if a IO exception occurs
   */
  public void leave(InetAddressStruct addressStruct) throws IOException {
    ((MulticastSocket) socket).leaveGroup(InetAddressBackend.fromStruct(addressStruct));
  }

  /**
   * Join the specified multicast group at the specified address on the specified
   * interface.
   *
   * @param addressStruct  multicast address to join
   * @param port           the port to use
   * @param interfaceStruct  network interface to use
   * @throws IOException   if an IO exception occurs
   */
  public void joinGroup(
    InetAddressStruct addressStruct, int port, NetworkInterfaceStruct interfaceStruct
  ) throws IOException {
    ((MulticastSocket) socket).joinGroup(
      new InetSocketAddress(InetAddressBackend.fromStruct(addressStruct), port),
      NetworkInterfaceBackend.fromStruct(interfaceStruct)
    );
  }

  /**
   * Leave a multicast group on a specified interface.
   *
   * @param addressStruct  object holding the multicast address to leave
   * @param port           the port to use
   * @param interfaceStruct  specified interface to leave the group on
   * @throws IOException   if an IO exception occurs
   */
  public void leaveGroup(
    InetAddressStruct addressStruct, int port, NetworkInterfaceStruct interfaceStruct
  ) throws IOException {
    ((MulticastSocket) socket).leaveGroup(
      new InetSocketAddress(InetAddressBackend.fromStruct(addressStruct), port),
      NetworkInterfaceBackend.fromStruct(interfaceStruct)
    );
  }

  /**
   * Gets the local port.
   *
   * @return int  the local port to which this socket is bound or -1 if the socket is closed
   */
  public int getLocalPort() {
    return socket.getLocalPort();
  }

  /**
   * Gets the local Address.
   *
   * @return InetAddressStruct  the local address to which this socket is bound
   */
  public InetAddressStruct getLocalAddress() {
    return InetAddressBackend.getLocalHost(socket.getLocalAddress());
  }

  /**
   * Sets the specified option on the socket.
   *
   * @param optID option id
   * @param value option value
   * @throws SocketException if an IO exception occurs
   */
  public void setOption(int optID, Object value) throws SocketException {
    switch (optID) {
      case SocketOptions.SO_TIMEOUT:
        // The timeout is handed to socketUtils, whose user timeout also drives the retry loop in
        // receive.
        socketUtils.setupTimeout((Integer) value);
      break;
      case SocketOptions.IP_MULTICAST_IF:
        InetAddress inetAddress = InetAddressBackend.fromStruct((InetAddressStruct) value);
        ((MulticastSocket) socket).setInterface(inetAddress);
      break;
      case SocketOptions.IP_MULTICAST_LOOP:
        ((MulticastSocket) socket).setLoopbackMode((Boolean) value);
      break;
      case SocketOptions.IP_TOS:
        socket.setTrafficClass((Integer) value);
      break;
      case SocketOptions.SO_BROADCAST:
        socket.setBroadcast((Boolean) value);
      break;
      case SocketOptions.SO_REUSEADDR:
        // Integer values shouldn't be used here, but alas they are.

        if (value instanceof Integer) {
          // An Integer value maps -1 to true and 0 to false. Any other value triggers the
          // assertion and then maps to false; for example, 5 becomes false.
          int i = (Integer) value;
          if ((i != -1) && (i != 0))
            VMLog.__assert(false, "shouldn't happen, integ=" + i);
          value = new Boolean(i == -1);
        }

        socket.setReuseAddress((Boolean) value);
      break;
      case SocketOptions.SO_SNDBUF:
        socket.setSendBufferSize((Integer) value);
      break;
      case SocketOptions.SO_RCVBUF:
        socket.setReceiveBufferSize((Integer) value);
      break;
      case SocketOptions.IP_MULTICAST_IF2:
       // IP_MULTICAST_IF2 takes an interface struct, while IP_MULTICAST_IF above takes an address
       // struct.
       NetworkInterface networkInterface = NetworkInterfaceBackend.fromStruct((NetworkInterfaceStruct) value);
       ((MulticastSocket)socket).setNetworkInterface(networkInterface);
       break;
      default:
        // Unknown option ids change nothing on the socket.
        VMLog.__assert(false, "unknown type");
    }
  }

   /**
   * Returns the current state of an option on the socket.
   *
   * @param optID  option id
   * @return the option value
   * @throws SocketException if an IO exception occurs
   */
  public Object getOption(int optID) throws SocketException {

    switch (optID) {
      case SocketOptions.SO_TIMEOUT:
        return new Integer(socket.getSoTimeout());
      case SocketOptions.SO_RCVBUF:
        return new Integer(socket.getReceiveBufferSize());
      case SocketOptions.SO_REUSEADDR:
        return new Boolean(socket.getReuseAddress());
      case SocketOptions.SO_SNDBUF:
        return new Integer(socket.getSendBufferSize());
      case SocketOptions.IP_MULTICAST_LOOP:
        return new Boolean(((MulticastSocket) socket).getLoopbackMode());
      case SocketOptions.IP_MULTICAST_IF:
        return InetAddressBackend.toStruct(((MulticastSocket) socket).getInterface());
      case SocketOptions.IP_TOS:
        return new Integer(socket.getTrafficClass());
      case SocketOptions.SO_BINDADDR:
        // SO_BINDADDR is only readable; setOption has no case for it.
        return InetAddressBackend.toStruct(socket.getLocalAddress());
      case SocketOptions.SO_BROADCAST:
        return new Boolean(socket.getBroadcast());
      case SocketOptions.IP_MULTICAST_IF2:
        return NetworkInterfaceBackend.toStruct(((MulticastSocket) socket).getNetworkInterface());
      default:
        VMLog.__assert(false, "unknown type");
    }

    // This is reached only for unknown option ids.
    return null;
  }

  public InetAddressStruct getConnectedAddress() {
    // The socket reports a null address when not connected, and getConnectedPort then returns -1.
    return InetAddressBackend.toStruct(socket.getInetAddress());
  }

  public int getConnectedPort() {
    return socket.getPort();
  }

  ////////////////////////////////////////////////////////////////////////////////////
  // <p>                                                                            //
  //   Provides functionality to access internal fields of DatagramPacket class.    //
  // </p>                                                                           //
  ///////////////////////////////////////////////////////////////////////////////////
  @Inaccessible
  private static final class PrivilegedAccessor extends drlvm.unsafe.PrivilegedAccessor {
    private static final FieldAccess BUF = new FieldAccess(BuiltInSelfTest.NET, "java/net/DatagramPacket.buf");
    private static final FieldAccess OFFSET = new FieldAccess(BuiltInSelfTest.NET, "java/net/DatagramPacket.offset");
    private static final FieldAccess LENGTH = new FieldAccess(BuiltInSelfTest.NET, "java/net/DatagramPacket.length");
    private static final FieldAccess BUFLENGTH = new FieldAccess(BuiltInSelfTest.NET, "java/net/DatagramPacket.bufLength");
    private static final FieldAccess ADDRESS = new FieldAccess(BuiltInSelfTest.NET, "java/net/DatagramPacket.address");
    private static final FieldAccess PORT = new FieldAccess(BuiltInSelfTest.NET, "java/net/DatagramPacket.port");

    /**
     * These setters assign the fields directly, bypassing the range checks that DatagramPacket's
     * public setters make.
     */
    private static void setBuf(DatagramPacket datagramPacket, byte[] buf) {
      BUF.setObject(datagramPacket, buf);
    }

    private static void setOffset(DatagramPacket datagramPacket, int offset) {
      OFFSET.setObject(datagramPacket, offset);
    }

    private static void setLength(DatagramPacket datagramPacket, int length) {
      LENGTH.setObject(datagramPacket, length);
    }

    private static void setBufLength(DatagramPacket datagramPacket, int bufLength) {
      BUFLENGTH.setObject(datagramPacket, bufLength);
    }

    private static void setAddress(DatagramPacket datagramPacket, InetAddress address) {
      ADDRESS.setObject(datagramPacket, address);
    }

    private static void setPort(DatagramPacket datagramPacket, int port) {
      PORT.setObject(datagramPacket, port);
    }
  }
}
