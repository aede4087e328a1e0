/*
 * Wraps a SocketChannel for outgoing and accepted connections, checking connect and bind targets
 * against network security interceptors before the channel is used. Reads go through one lock and
 * writes through another. A scattering read or gathering write through this backend therefore
 * cannot interleave with other reads or writes in the same direction, while a read and a write can
 * still run at once. Scatter and gather variants take Object arrays that must be ByteBuffer
 * arrays, and they stop at the first short transfer. Options, addresses and the interruptible-I/O
 * hooks follow the same conversion and accessor pattern as ServerSocketChannelBackend.
 */
package valvirel.host.nio.channels;

import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Set;

import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ThrowableUtils;
import valvirel.host.misc.SocketUtils;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.NetworkInterfaceBackend;
import valvirel.host.net.NetworkInterfaceStruct;
import valvirel.host.net.SocketBackend;
import valvirel.host.net.StandardSocketOptionsBackend;
import valvirel.host.net.StandardSocketOptionsEnum;
import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public final class SocketChannelBackend {

	final SocketChannel channel;

	/**
	 * Returns the channel's underlying file descriptor value.
	 * @return the descriptor value, or -1 if it couldn't be read
	 */
	public int getRealFdVal() {
		int result = -1;
		try {
			// getDeclaredField looks only at the exact runtime class of the channel, not its
			// superclasses. If that class lacks fdVal, the assertion fires and -1 is returned.
			Field fd = channel.getClass().getDeclaredField("fdVal");
			fd.setAccessible(true);
			result = fd.getInt(channel);
		} catch (NoSuchFieldException e) {
			VMLog.__assert(false, "Field fdVal doesn't exist in " + channel.getClass().getName());
		} catch (IllegalAccessException e) {
			VMLog.__assert(false, "Signature changed for field 'fdVal' in " + channel.getClass().getName());
		}
		return result;
	}

	private SocketUtils socketUtils = new SocketUtils();
	/**
	 * Each monitor guards one direction only, so one thread can read while another writes.
	 */
	private final Object WRITE_LOCK = new Object();
	private final Object READ_LOCK = new Object();
	/**
	 * Consulted by bind only when an address is given.
	 */
	private static final NetworkSecurityInterceptor BIND_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_BIND);
	/**
	 * Checked on every connect with the resolved numeric host address and the target port.
	 */
	private static final NetworkSecurityInterceptor CONNECT_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_CONNECT);

	SocketChannelBackend(SocketChannel channel) throws IOException {
		this.channel = channel;
	}

	/**
	 * Each call builds a new SocketBackend around channel.socket(). An IOException from that
	 * constructor trips the assertion and is then handed to rethrowAsUncheckedException.
	 */
	public SocketBackend socket() {
		try {
			return new SocketBackend(channel.socket());
		} catch (IOException e) {
			VMLog.__assert(false, e);
			ThrowableUtils.rethrowAsUncheckedException(e);
			return null;
		}
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public static SocketChannelBackend openSocketChannel() throws IOException {
		return new SocketChannelBackend(SelectorProvider.provider().openSocketChannel());
	}

	public boolean isConnected() {
		return channel.isConnected();
	}

	public boolean isConnectionPending() {
		return channel.isConnectionPending();
	}

	/**
	 * The struct is converted to an InetAddress before the check, so the check sees a numeric host
	 * address. A denied target throws IOException without reaching the channel. Otherwise the
	 * result follows SocketChannel.connect, where false means a non-blocking connect is still
	 * pending and must be completed by finishConnect.
	 */
	public boolean connect(InetAddressStruct addrStruct, int port) throws IOException {
		InetSocketAddress isa = new InetSocketAddress(InetAddressBackend.fromStruct(addrStruct), port);
		if (CONNECT_SECURITY_INTERCEPTOR.isAllowed(isa.getAddress().getHostAddress(), port)) {
			return channel.connect(isa);
		} else {
			throw new IOException("Connection refused");
		}
	}

	public boolean finishConnect() throws IOException {
		return channel.finishConnect();
	}

	public int read(ByteBufferBackend dst) throws IOException {
		return read(dst.getByteBuffer());
	}

	/**
	 * The current thread is flagged as receiving in socketUtils around the read, and the flag is
	 * cleared in finally. Returns the byte count, -1 at end of stream, or 0 in non-blocking mode
	 * when nothing is available.
	 */
	int read(ByteBuffer dst) throws IOException {
		int result = -1;
		Thread receiver = Thread.currentThread();
		try {
			socketUtils.setReceiving(receiver, true);
			synchronized (READ_LOCK) {
				result = channel.read(dst);
			}
		} finally {
			socketUtils.setReceiving(receiver, false);
		}
		return result;
	}

	/**
	 * Offset and length must be non-negative and their sum must not exceed the array length, or
	 * IndexOutOfBoundsException is thrown. The array itself must be a ByteBuffer[], or the cast
	 * fails. Example: with buffers holding 4 and 8 bytes remaining, the first read fills 4, the
	 * second reads 3, so 7 is returned and the loop stops on the short read.
	 */
	public long read(Object[] dstBuffers, int offset, int length) throws IOException {
		int queriedSize = 0;
		long totalRead = 0;
		if (offset >= 0 && length >= 0) {
			queriedSize = dstBuffers.length;
			// Comparing offset with size minus length, after length is known to be at most size,
			// keeps large offsets from overflowing int.
			if (queriedSize >= length && offset <= queriedSize - length) {
				ByteBuffer[] bufs = (ByteBuffer[])dstBuffers;
				// READ_LOCK is held across the whole loop; the nested read(ByteBuffer) re-enters
				// it, which Java monitors allow.
				synchronized (READ_LOCK) {
					ensureOpen();
					for (int i = offset, end = offset + length; i < end; i++) {
						ByteBuffer buf = bufs[i];
						int max = buf.remaining();
						int read = read(buf);
						if (read >= 0) {
							totalRead += read;
							if (read != max) break;
						} else if (totalRead == 0) {
							return read;
						}
					}
				}
				return totalRead;
			}
		}
		throw new IndexOutOfBoundsException();
	}

	public int write(ByteBufferBackend src) throws IOException {
		return write(src.getByteBuffer());
	}

	int write(ByteBuffer src) throws IOException {
		synchronized (WRITE_LOCK) {
			return channel.write(src);
		}
	}

	/**
	 * Same bounds rules and cast as the scattering read. Stops at the first buffer not fully
	 * drained, for example in non-blocking mode when the send buffer fills, and returns the bytes
	 * written so far.
	 */
	public long write(Object[] srcBuffers, int offset, int length) throws IOException {
		int totalWritten = 0;
		int queriedSize = 0;
		if (offset >= 0 && length >= 0) {
			queriedSize = srcBuffers.length;
			if (queriedSize >= length && offset <= queriedSize - length) {
				ByteBuffer[] bufs = (ByteBuffer[])srcBuffers;
				synchronized (WRITE_LOCK) {
					ensureOpen();
					for (int i = offset, end = offset + length; i < end; i++) {
						ByteBuffer buf = bufs[i];
						int max = buf.remaining();
						int written = write(buf);
						totalWritten += written;
						if (written != max)
							break;
					}
					return totalWritten;
				}
			}
		}
		throw new IndexOutOfBoundsException();
	}

	/**
	 * Runs under the direction lock before any buffer is touched. It throws ClosedChannelException
	 * if the channel is closed, or the unchecked NotYetConnectedException if it is open but not
	 * connected.
	 */
	private void ensureOpen() throws ClosedChannelException {
		if (!isOpen())
			throw new ClosedChannelException();
		else if (!isConnected())
			throw new NotYetConnectedException();
	}

	public synchronized void close() throws IOException {
		channel.close();
	}

	public void begin() {
		PrivilegedAccessor.begin(channel);
	}

	public void end(boolean completed) throws AsynchronousCloseException {
		PrivilegedAccessor.end(channel, completed);
	}

	public void configureBlocking(boolean block) throws IOException {
		PrivilegedAccessor.configureBlocking(channel, block);
	}

	public boolean isOpen() {
		return channel.isOpen();
	}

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
	 * Same conversion rules as the server-side setOption: Integer and Boolean go through
	 * unchanged, address and interface structs are converted, and other types throw.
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

	/**
	 * Returns -1 both when the channel is unbound and when reading the address fails.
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

	public InetAddressStruct getRemoteAddress() throws IOException {
		InetSocketAddress raddr = (InetSocketAddress) channel.getRemoteAddress();
		return InetAddressBackend.getLocalHost(raddr == null ? null : raddr.getAddress());
	}

	/**
	 * Returns -1 when there is no remote address, for example before connecting, or when reading
	 * it fails.
	 */
	public int getRemotePort() {
		try {
			InetSocketAddress raddr = (InetSocketAddress) channel.getRemoteAddress();
			return raddr == null ? -1 : raddr.getPort();
		} catch (IOException e) {
			// do nothing
		}
		return -1;
	}

	/**
	 * A null struct, or one converting to null, binds to an automatically chosen address and port
	 * without the bind check, and the given port is not used. A denied pair throws BindException.
	 */
	public void bind(InetAddressStruct addrStruct, int port) throws IOException {
		InetAddress addr = null;
		if (addrStruct != null) {
			addr = InetAddressBackend.fromStruct(addrStruct);
		}
		if (addr != null) {
			if (BIND_SECURITY_INTERCEPTOR.isAllowed(addr.getHostAddress(), port)) {
				channel.bind(new InetSocketAddress(addr, port));
			} else {
				throw new BindException("Address already in use");
			}
		} else {
			channel.bind(null);
		}
	}

	public void shutdownInput() throws IOException {
		channel.shutdownInput();
	}

	public void shutdownOutput() throws IOException {
		channel.shutdownOutput();
	}

	@Inaccessible
	private static final class PrivilegedAccessor extends drlvm.unsafe.PrivilegedAccessor {

		private static final MethodAccess BEGIN = new MethodAccess(BuiltInSelfTest.NET, "java/nio/channels/spi/AbstractInterruptibleChannel.begin()V");
		private static final MethodAccess END = new MethodAccess(BuiltInSelfTest.NET, "java/nio/channels/spi/AbstractInterruptibleChannel.end(Z)V");

		private static void begin(SocketChannel channel) {
			BEGIN.invoke(channel);
		}

		private static void end(SocketChannel channel, boolean completed) throws AsynchronousCloseException {
			END.invoke(channel, completed);
		}

		/**
		 * Uses the public configureBlocking directly, unlike begin and end, which need reflective
		 * access to protected methods.
		 */
		private static void configureBlocking(SocketChannel channel, boolean block) throws IOException {
			channel.configureBlocking(block);
		}
	}
}
