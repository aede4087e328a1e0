/*
 * Wraps a ServerSocketChannel opened from the default SelectorProvider, and runs accept and bind
 * through network security interceptors before they reach the channel. Accepted connections are
 * checked against the accept rule and returned as SocketChannelBackend objects, and rejected ones
 * are closed. Socket options cross the boundary as StandardSocketOptionsEnum values and struct
 * types, converted by the StandardSocketOptionsBackend, InetAddressBackend and
 * NetworkInterfaceBackend helpers. begin and end reach the channel's protected interruptible-I/O
 * hooks through a nested accessor, and poll emulates a readiness wait with a temporary Selector.
 */
package valvirel.host.nio.channels;

import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketOption;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.misc.SocketUtils;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.net.NetworkInterfaceBackend;
import valvirel.host.net.NetworkInterfaceStruct;
import valvirel.host.net.StandardSocketOptionsBackend;
import valvirel.host.net.StandardSocketOptionsEnum;

@Inaccessible
public final class ServerSocketChannelBackend {

	/**
	 * Package-private, so other classes in this package can use the wrapped channel directly.
	 */
	final ServerSocketChannel channel;
	private final SocketUtils socketUtils = new SocketUtils();
	/**
	 * Shared by all instances; accept checks each peer's host address together with this channel's
	 * local port.
	 */
	private static final NetworkSecurityInterceptor ACCEPT_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_ACCEPT);
	/**
	 * Consulted only by bind, with the requested address and port; a null address skips it.
	 */
	private static final NetworkSecurityInterceptor BIND_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_SERVERBIND);

	private ServerSocketChannelBackend(ServerSocketChannel channel) throws IOException {
		this.channel = channel;
	}

	public static ServerSocketChannelBackend openServerSocketChannel() throws IOException {
		return new ServerSocketChannelBackend(SelectorProvider.provider().openServerSocketChannel());
	}

	public ServerSocketChannel getChannel() {
		return channel;
	}

	/**
	 * Accepts until a connection passes the accept check, closing each rejected one and trying
	 * again, so a caller never gets a rejected peer. Returns null when the channel is non-blocking
	 * and no connection is pending. The current thread is flagged as receiving in socketUtils for
	 * the whole call, and the flag is cleared in finally, also when an exception escapes.
	 */
	public SocketChannelBackend accept() throws IOException {
		Thread receiver = Thread.currentThread();
		try {
			socketUtils.setReceiving(receiver, true);
			SocketChannel sc = null;
			do {
				sc = channel.accept();
				if (sc == null) {
					return null;
				}
				Socket socket = sc.socket();
				// The check pairs the remote peer's address with this channel's local port, not
				// the peer's port.
				if (ACCEPT_SECURITY_INTERCEPTOR.isAllowed(socket.getInetAddress().getHostAddress(), socket.getLocalPort())) {
					break;
				} else try {
					sc.close();
				} catch (IOException e) {
					VMLog.error("JAF: Failed to close port after rejected connection.");
				}
			} while (true);
			// Reached only after a connection passed the check; a null return leaves hasData
			// unchanged.
			socketUtils.hasData = true;
			return new SocketChannelBackend(sc);
		} finally {
			socketUtils.setReceiving(receiver, false);
		}
	}

	/**
	 * A caller pairs begin and end around a blocking operation and calls end in a finally block,
	 * so an asynchronous close or interrupt surfaces as AsynchronousCloseException or one of its
	 * subclasses.
	 */
	public void begin() {
		PrivilegedAccessor.begin(channel);
	}

	public void end(boolean completed) throws AsynchronousCloseException {
		PrivilegedAccessor.end(channel, completed);
	}

	public synchronized void close() throws IOException {
		channel.close();
	}

	public void configureBlocking(boolean block) throws IOException {
		channel.configureBlocking(block);
	}

	public boolean isOpen() {
		return channel.isOpen();
	}

	/**
	 * Options with no enum counterpart are dropped, so the array can be shorter than the channel's
	 * supported set.
	 */
	public StandardSocketOptionsEnum[] supportedOptions() {
		Set<SocketOption<?>> optsSet = channel.supportedOptions();
		ArrayList<StandardSocketOptionsEnum> enumsSet = new ArrayList<StandardSocketOptionsEnum>();
		for (SocketOption<?> opts : optsSet) {
			try {
				enumsSet.add(StandardSocketOptionsBackend.toEnum(opts));
			} catch (UnsupportedOperationException e) {
				// options without an enum counterpart are skipped
			}
		}
		return enumsSet.toArray(new StandardSocketOptionsEnum[enumsSet.size()]);
	}

	public Object getOption(StandardSocketOptionsEnum optEnum) throws IOException {
		SocketOption opts = StandardSocketOptionsBackend.fromEnum(optEnum);
		return StandardSocketOptionsBackend.toValueStruct(opts, channel.getOption(opts));
	}

	/**
	 * Integer and Boolean values go through unchanged, while address and interface options arrive
	 * as structs and are converted first. Any other option type throws
	 * UnsupportedOperationException before the channel is touched.
	 */
	public void setOption(StandardSocketOptionsEnum optEnum, Object value) throws IOException {
		SocketOption opts = StandardSocketOptionsBackend.fromEnum(optEnum);
		if (opts.type() == Integer.class || opts.type() == Boolean.class) {
			channel.setOption(opts, value);
		} else if ( opts.type() == InetAddress.class ) {
			channel.setOption(opts, InetAddressBackend.fromStruct(((InetAddressStruct)value)));
		} else if ( opts.type() == NetworkInterface.class ) {
			channel.setOption(opts, NetworkInterfaceBackend.fromStruct(((NetworkInterfaceStruct)value)));
		} else {
			throw new UnsupportedOperationException("unsupported value type");
		}
	}

	public InetAddressStruct getLocalAddress() throws IOException {
		InetSocketAddress laddr = (InetSocketAddress) channel.getLocalAddress();
		return InetAddressBackend.getLocalHost(laddr == null ? null : laddr.getAddress());
	}

	public InetSocketAddressStruct localAddress() {
		InetSocketAddress laddr = PrivilegedAccessor.localAddress(channel);
		InetSocketAddressStruct addressStruct = new InetSocketAddressStruct();
		addressStruct.setAddress(InetAddressBackend.toStruct(laddr.getAddress()));
		addressStruct.setPort(laddr.getPort());
		return addressStruct;
	}

	/**
	 * Returns -1 both when the channel is unbound and when reading the address fails, for example
	 * on a closed channel.
	 */
	public int getLocalPort() {
		try {
			InetSocketAddress laddr = (InetSocketAddress) channel.getLocalAddress();
			return laddr == null ? -1 : laddr.getPort();
		} catch (IOException e) {
			// do nothing
		}
		return -1;
	}

	/**
	 * A null struct, or one that converts to null, binds to an automatically chosen address and
	 * port via bind(null) without the bind check, and the given port and backlog are not passed
	 * on. A denied address and port throws BindException, the same type an ordinary bind failure
	 * uses.
	 */
	public void bind(InetAddressStruct addrStruct, int port, int backlog) throws IOException {
		InetAddress addr = null;
		if (addrStruct != null) {
			addr = InetAddressBackend.fromStruct(addrStruct);
		}
		if (addr != null) {
			if (BIND_SECURITY_INTERCEPTOR.isAllowed(addr.getHostAddress(), port)) {
				channel.bind(new InetSocketAddress(addr, port), backlog);
			} else {
				throw new BindException("Address already in use");
			}
		} else {
			channel.bind(null);
		}
	}

	/**
	 * Reflective handle on the static POLLIN constant of sun.nio.ch.Net; it is read with a null
	 * target because the field is static.
	 */
	private static FieldAccess pollin = new FieldAccess(BuiltInSelfTest.REFLECTION, "sun/nio/ch/Net.POLLIN");
	/**
	 * Waits up to timeout ms for a connection to accept, with a selector (the implementation's
	 * poll(int, long) is gone on JDK 17); returns the POLLIN mask from sun.nio.ch.Net, or 0.
	 */
	public int poll(long timeout) throws IOException {
		boolean blocking = channel.isBlocking();
		// Registering with a selector requires non-blocking mode, so the original mode is saved
		// here and restored in the outer finally.
		channel.configureBlocking(false);
		try {
			Selector selector = Selector.open();
			try {
				channel.register(selector, SelectionKey.OP_ACCEPT);
				// A timeout of 0 makes select wait without limit. A ready accept yields the POLLIN
				// mask, and a timeout yields 0.
				return selector.select(timeout) > 0 ? pollin.getShort(null) : 0;
			} finally {
				// Closing the selector deregisters the channel before the outer finally restores
				// the mode; configureBlocking(true) would fail while the channel is still
				// registered.
				selector.close();
			}
		} finally {
			channel.configureBlocking(blocking);
		}
	}

	@Inaccessible
	private static final class PrivilegedAccessor extends drlvm.unsafe.PrivilegedAccessor {

		private static final MethodAccess BEGIN = new MethodAccess(BuiltInSelfTest.NET, "java/nio/channels/spi/AbstractInterruptibleChannel.begin()V");
		private static final MethodAccess END = new MethodAccess(BuiltInSelfTest.NET, "java/nio/channels/spi/AbstractInterruptibleChannel.end(Z)V");

		private static void begin(ServerSocketChannel channel) {
			BEGIN.invoke(channel);
		}

		private static void end(ServerSocketChannel channel, boolean completed) throws AsynchronousCloseException {
			END.invoke(channel, completed);
		}

		private static InetSocketAddress localAddress(ServerSocketChannel channel) {
			return (InetSocketAddress) channel.socket().getLocalSocketAddress();
		}
	}
}
