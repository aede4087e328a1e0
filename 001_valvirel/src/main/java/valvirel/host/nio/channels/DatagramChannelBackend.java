/*
 * Wraps a host DatagramChannel for the guest and translates guest structs and option enums to host
 * types and back. When connect, send or bind is given a concrete address, it is checked first
 * against one of two class-wide network interceptors. With a null address that check is skipped.
 * Multicast joins are cached in membershipKeyMap, so a join that returns an existing host key gets
 * the wrapper already built for it. The nested PrivilegedAccessor reaches non-public JDK members:
 * the interruptible begin/end pair, the channel implementation's family field and a platform
 * capability check.
 */
package valvirel.host.nio.channels;

import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ProtocolFamily;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.net.DatagramSocketBackend;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.net.NetworkInterfaceBackend;
import valvirel.host.net.NetworkInterfaceStruct;
import valvirel.host.net.StandardSocketOptionsBackend;
import valvirel.host.net.StandardSocketOptionsEnum;
import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public final class DatagramChannelBackend {

  private final static NetworkSecurityInterceptor CONNECT_SECURITY_INTERCEPTOR =
      NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_CONNECT);
  private final static NetworkSecurityInterceptor BIND_SECURITY_INTERCEPTOR =
      NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_BIND);
  /**
   * Maps each host membership key to its wrapper. Both join overloads fill it, and each wrapper is
   * given this backend.
   */
  HashMap<MembershipKey, MembershipKeyBackend> membershipKeyMap = new HashMap<MembershipKey, MembershipKeyBackend>();
  /**
   * Package-visible host channel that every operation delegates to.
   */
  final DatagramChannel channel;

  private DatagramChannelBackend(DatagramChannel channel) throws IOException {
    this.channel = channel;
  }

  public DatagramSocketBackend socket() {
    // Each call builds a new socket wrapper, but all of them share this one host channel.
    return new DatagramSocketBackend(this.channel);
  }

  public static DatagramChannelBackend openDatagramChannel() throws IOException {
    DatagramChannel channel = SelectorProvider.provider().openDatagramChannel();
    return new DatagramChannelBackend(channel);
  }

  public static DatagramChannelBackend openDatagramChannel(int protocolFamily) throws IOException {
    // protocolFamily is an ordinal into StandardProtocolFamily.values(), so 0 selects INET and 1
    // selects INET6. An out-of-range value throws ArrayIndexOutOfBoundsException.
    ProtocolFamily family = StandardProtocolFamily.values()[protocolFamily];
    DatagramChannel channel = SelectorProvider.provider().openDatagramChannel(family);
    return new DatagramChannelBackend(channel);
  }

  public boolean isConnected() {
    return this.channel.isConnected();
  }

  public void connect(InetSocketAddressStruct structAddress) throws IOException {
    InetSocketAddress address = null;
    // A null struct leaves address null, so the rule check below is skipped and null is passed on
    // to the host connect.
    if (structAddress != null) {
      address = new InetSocketAddress(InetAddressBackend.fromStruct(structAddress.getAddress()), structAddress.getPort());
    }

    if (address != null) {
      // The rule is checked against the numeric address text and port; a denial throws before the
      // host channel is touched.
      if (!CONNECT_SECURITY_INTERCEPTOR.isAllowed(address.getAddress().getHostAddress(), address.getPort())) {
        throw new IOException("Connection refused");
      }
    }

    this.channel.connect(address);
  }

  public void disconnect() throws IOException {
    this.channel.disconnect();
  }

  public InetSocketAddressStruct receive(ByteBufferBackend dst) throws IOException {
    ByteBuffer buffer = dst.getByteBuffer();
    // In non-blocking mode the host receive returns null when no datagram is waiting; that null is
    // passed straight back to the caller.
    SocketAddress address = this.channel.receive(buffer);

    if (address == null) {
      return null;
    }

    // A non-inet address only trips the assertion here; the cast below would then still throw
    // ClassCastException.
    if (!(address instanceof InetSocketAddress)) {
      VMLog.__assert(false, "shouldn't happen");
    }
    InetSocketAddress inetAddress = (InetSocketAddress) address;

    InetSocketAddressStruct hostAddress = new InetSocketAddressStruct();
    // Host name, address and port are copied into a fresh guest struct, with the name read through
    // the privileged accessor.
    hostAddress.setHost(PrivilegedAccessor.getHostname(inetAddress));
    hostAddress.setAddress(InetAddressBackend.toStruct(PrivilegedAccessor.getAddr(inetAddress)));
    hostAddress.setPort(PrivilegedAccessor.getPort(inetAddress));
    return hostAddress;
  }

  public int read(ByteBufferBackend dst) throws IOException {
    ByteBuffer dstBuffer = dst.getByteBuffer();
    return this.channel.read(dstBuffer);
  }

  @SuppressWarnings("SuspiciousToArrayCall")
  public long read(Object[] dsts, int offset, int length) throws IOException {
    // The array itself must be a ByteBuffer[] at runtime, not merely an Object[] holding buffers,
    // or the cast throws ClassCastException.
    return this.channel.read((ByteBuffer[]) dsts, offset, length);
  }

  public int send(ByteBufferBackend src, InetSocketAddressStruct structTarget) throws IOException {
    ByteBuffer buffer = src.getByteBuffer();
    InetSocketAddress target = null;
    if (structTarget != null) {
      target = new InetSocketAddress(InetAddressBackend.fromStruct(structTarget.getAddress()), structTarget.getPort());
    }

    // As in connect, a null target skips the rule check and is handed to the host send unchanged.
    if (target != null) {
      if (!CONNECT_SECURITY_INTERCEPTOR.isAllowed(target.getAddress().getHostAddress(), target.getPort())) {
        throw new IOException("Connection refused");
      }
    }

    return this.channel.send(buffer, target);
  }

  public int write(ByteBufferBackend src) throws IOException {
    ByteBuffer srcBuffer = src.getByteBuffer();
    return this.channel.write(srcBuffer);
  }

  @SuppressWarnings("SuspiciousToArrayCall")
  public long write(Object[] srcs, int offset, int length) throws IOException {
    return this.channel.write((ByteBuffer[]) srcs, offset, length);
  }

  public void begin() {
    // begin and end must bracket a blocking operation, as in AbstractInterruptibleChannel: an
    // interrupt during it closes the channel, and end throws AsynchronousCloseException if the
    // channel was closed while blocked.
    PrivilegedAccessor.begin(this.channel);
  }

  public void end(boolean completed) throws AsynchronousCloseException {
    PrivilegedAccessor.end(this.channel, completed);
  }

  /**
   * Synchronized on this wrapper only; other operations here take no lock.
   */
  public synchronized void close() throws IOException {
    this.channel.close();
  }

  public void configureBlocking(boolean block) throws IOException {
    this.channel.configureBlocking(block);
  }

  public boolean isOpen() {
    return this.channel.isOpen();
  }

  public StandardSocketOptionsEnum[] supportedOptions() {
    Set<SocketOption<?>> hostOptions = this.channel.supportedOptions();
    ArrayList<StandardSocketOptionsEnum> options = new ArrayList<StandardSocketOptionsEnum>();

    // Host options with no matching enum make toEnum throw UnsupportedOperationException and are
    // dropped, so the result can be shorter than the host set.
    for (SocketOption<?> hostOption : hostOptions) {
      try {
        // keep only options that have a matching enum value
        options.add(StandardSocketOptionsBackend.toEnum(hostOption));
      } catch (UnsupportedOperationException ignored) {
      }

    }
    return options.toArray(new StandardSocketOptionsEnum[options.size()]);
  }

  public Object getOption(StandardSocketOptionsEnum option) throws IOException {
    SocketOption<?> hostOption = StandardSocketOptionsBackend.fromEnum(option);

    // The raw host value is converted to its guest form according to the option.
    return StandardSocketOptionsBackend.toValueStruct(hostOption, this.channel.getOption(hostOption));

  }

  public void setOption(StandardSocketOptionsEnum option, Object value) throws IOException {
    SocketOption<?> hostOption = StandardSocketOptionsBackend.fromEnum(option);
    // Integer and Boolean values arrive boxed and are passed through as they are. InetAddress and
    // NetworkInterface values are converted from their structs first. Any other option type throws
    // UnsupportedOperationException.
    if (hostOption.type() == Integer.class || hostOption.type() == Boolean.class) {
      // Value is already handled since boxing is used
      @SuppressWarnings("unchecked") SocketOption<Object> hostOptionWithValue = (SocketOption<Object>) hostOption;
      this.channel.setOption(hostOptionWithValue, value);
    } else if (hostOption.type() == InetAddress.class) {
      @SuppressWarnings("unchecked") SocketOption<InetAddress> hostOptionWithValue = (SocketOption<InetAddress>) hostOption;
      InetAddress hostVal = InetAddressBackend.fromStruct((InetAddressStruct) value);
      this.channel.setOption(hostOptionWithValue, hostVal);
    } else if (hostOption.type() == NetworkInterface.class) {
      @SuppressWarnings("unchecked") SocketOption<NetworkInterface> hostOptionWithValue = (SocketOption<NetworkInterface>) hostOption;
      NetworkInterface hostVal = NetworkInterfaceBackend.fromStruct((NetworkInterfaceStruct) value);
      this.channel.setOption(hostOptionWithValue, hostVal);
    } else {
      throw new UnsupportedOperationException("unsupported value type");
    }
  }

  public InetAddressStruct getLocalAddress() throws IOException {
    InetSocketAddress address = (InetSocketAddress) this.channel.getLocalAddress();
    // The host returns null while the channel is unbound, and null is then passed to getLocalHost.
    return InetAddressBackend.getLocalHost(address == null ? null : address.getAddress());
  }

  public int getLocalPort() {
    try {
      InetSocketAddress address = (InetSocketAddress) this.channel.getLocalAddress();
      // Returns -1 both when the channel is unbound and when the host call fails, for example on a
      // closed channel.
      return address == null ? -1 : address.getPort();
    } catch (IOException e) {
      return -1;
    }
  }

  public InetAddressStruct getRemoteAddress() throws IOException {
    InetSocketAddress address = (InetSocketAddress) this.channel.getRemoteAddress();
    // While the channel is not connected the host returns null, and null is then passed to
    // getLocalHost.
    return InetAddressBackend.getLocalHost(address == null ? null : address.getAddress());
  }

  public int getRemotePort() {
    try {
      InetSocketAddress address = (InetSocketAddress) this.channel.getRemoteAddress();
      // -1 stands for "not connected" and also for a failed lookup.
      return address == null ? -1 : address.getPort();
    } catch (IOException e) {
      return -1;
    }
  }

  public void bind(InetAddressStruct address, int port) throws IOException {
    InetAddress hostAddr = null;
    if (address != null) {
      hostAddr = InetAddressBackend.fromStruct(address);
    }

    // A null address binds the host channel with null, letting the host choose the address and
    // port; the given port is then ignored. Only a concrete address is rule-checked, and a denial
    // reuses the address-in-use message.
    if (hostAddr != null) {
      if (!BIND_SECURITY_INTERCEPTOR.isAllowed(hostAddr.getHostAddress(), port)) {
        throw new BindException("Address already in use");
      }
      this.channel.bind(new InetSocketAddress(hostAddr, port));
    } else {
      this.channel.bind(null);
    }
  }

  public MembershipKeyBackend join(InetAddressStruct address, NetworkInterfaceStruct intf) throws IOException {
    InetAddress jAddress = InetAddressBackend.fromStruct(address);
    NetworkInterface jInterface = NetworkInterfaceBackend.fromStruct(intf);
    // When the channel is already a member for this group and interface, the host returns the
    // existing key, and the map lookup then yields the same wrapper.
    MembershipKey key = this.channel.join(jAddress, jInterface);
    if (this.membershipKeyMap.containsKey(key)) {
      return this.membershipKeyMap.get(key);
    } else {
      MembershipKeyBackend keyBackend = new MembershipKeyBackend(key, this);
      this.membershipKeyMap.put(key, keyBackend);
      return keyBackend;
    }
  }

  public MembershipKeyBackend join(InetAddressStruct group, NetworkInterfaceStruct intf, InetAddressStruct source) throws IOException {
    InetAddress jGroup = InetAddressBackend.fromStruct(group);
    NetworkInterface jInterface = NetworkInterfaceBackend.fromStruct(intf);
    InetAddress jSource = InetAddressBackend.fromStruct(source);
    // Source-specific join: same caching as the two-argument form, but the key also covers the
    // source address.
    MembershipKey key = this.channel.join(jGroup, jInterface, jSource);
    if (this.membershipKeyMap.containsKey(key)) {
      return this.membershipKeyMap.get(key);
    } else {
      MembershipKeyBackend keyBackend = new MembershipKeyBackend(key, this);
      this.membershipKeyMap.put(key, keyBackend);
      return keyBackend;
    }
  }

  /**
   * The family comes from the implementation's private field. An IPv4 group on an INET6 channel is
   * allowed only if the platform reports support. An IPv6 group needs an INET6 channel, and any
   * other address type is rejected.
   */
  public void checkGroup(InetAddressStruct struct) {
    InetAddress group = InetAddressBackend.fromStruct(struct);
    ProtocolFamily family = PrivilegedAccessor.getProtocolFamily(this.channel);
    if (group instanceof Inet4Address) {
      if (family == StandardProtocolFamily.INET6 && !PrivilegedAccessor.canIPv6SocketJoinIPv4Group()) {
        throw new IllegalArgumentException("IPv6 socket cannot join IPv4 multicast group");
      }
    } else if (group instanceof Inet6Address) {
      if (family != StandardProtocolFamily.INET6) {
        throw new IllegalArgumentException("Only IPv6 sockets can join IPv6 multicast group");
      }
    } else {
      throw new IllegalArgumentException("Address type not supported");
    }
  }

  @Inaccessible
  private final static class PrivilegedAccessor extends drlvm.unsafe.PrivilegedAccessor {

    private static String getHostname(InetSocketAddress socketAddress) {
      // Delegates to the accessor in AsynchronousChannelUtils so the host-name read is shared with
      // the async channels.
      return AsynchronousChannelUtils.PrivilegedAccessor.getHolderHostname(socketAddress);
    }

    private static InetAddress getAddr(InetSocketAddress addr) {
      return addr.getAddress();
    }

    private static int getPort(InetSocketAddress addr) {
      return addr.getPort();
    }

    /**
     * Handles to non-public JDK members, named by class, member and JVM descriptor; for example
     * END takes a boolean (Z) and returns void (V).
     */
    private static final MethodAccess BEGIN = new MethodAccess(BuiltInSelfTest.NET, "java/nio/channels/spi/AbstractInterruptibleChannel.begin()V");
    private static final MethodAccess END = new MethodAccess(BuiltInSelfTest.NET, "java/nio/channels/spi/AbstractInterruptibleChannel.end(Z)V");
    private static final FieldAccess FAMILY = new FieldAccess(BuiltInSelfTest.NET, "sun/nio/ch/DatagramChannelImpl.family");
    private static final MethodAccess CAN_IPV6_JOIN_IPV4 = new MethodAccess(BuiltInSelfTest.NET, "sun/nio/ch/Net.canIPv6SocketJoinIPv4Group()Z");

    private static void begin(DatagramChannel channel) {
      BEGIN.invoke(channel);
    }

    private static void end(DatagramChannel channel, boolean completed) throws AsynchronousCloseException {
      END.invoke(channel, completed);
    }

    private static ProtocolFamily getProtocolFamily(DatagramChannel channel) {
      return (ProtocolFamily) FAMILY.getObject(channel);
    }

    private static boolean canIPv6SocketJoinIPv4Group() {
      // The target is a static method, so it is invoked with a null receiver.
      return CAN_IPV6_JOIN_IPV4.invokeBoolean(null);
    }
  }
}
