/*
 * Wraps a java.net.Socket and exposes bind, connect, option, stream and address calls in the same
 * shape as ServerSocketBackend. Bind and connect targets are checked against NETWORK_BIND and
 * NETWORK_CONNECT rules before the Socket is touched, and refusals are reported as ordinary bind
 * or connection errors. Streams are fetched lazily by initInputStream and initOutputStream, which
 * must run before read, available or write. On Java 13 and later the constructor swaps a
 * DummySocketImpl for a PlainSocketImpl, and several members reach non-public JDK members through
 * reflection helpers.
 */
package valvirel.host.net;

import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;
import java.nio.channels.Selector;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;

import sun.net.PortConfig;

@Inaccessible
public class SocketBackend
{

    /**
     * Assigned once; the constructor may replace the Socket's impl but never the Socket itself.
     */
    private final Socket socket;

    /**
     * Null until initInputStream runs; read, available and closeInput rely on it.
     */
    private InputStream socketInput;

    /**
     * Null until initOutputStream runs; write uses it without a null check.
     */
    private OutputStream socketOutput;

    /**
     * Closed by close when it is non-null.
     */
    private Selector selector;

    private static final NetworkSecurityInterceptor BIND_SECURITY_INTERCEPTOR =
            NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_BIND);
    private static final NetworkSecurityInterceptor CONNECT_SECURITY_INTERCEPTOR =
            NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_CONNECT);
    /**
     * Computed once from the host JRE; it gates the impl replacement in the constructor.
     */
    private static final boolean IS_JAVA13PLUS = JREInfo.getHostInfo().isJava13Plus();

    /**
     * Reflective handle on the Socket.impl field, read and written by the constructor.
     */
    private static final FieldAccess IMPL =
            new FieldAccess(BuiltInSelfTest.NET, "java/net/Socket.impl");

    private static final MethodAccess<FileDescriptor> GET_FILE_DESCRIPTOR =
            new MethodAccess<FileDescriptor>(BuiltInSelfTest.NET, "java/net/SocketImpl.getFileDescriptor()Ljava/io/FileDescriptor;");

    /**
     * Handle on the PlainSocketImpl constructor that takes one boolean.
     */
    private static final ConstructorAccess PLAIN_SOCKET_IMPL =
            new ConstructorAccess(BuiltInSelfTest.NET, "java/net/PlainSocketImpl.<init>(Z)V");

    public SocketBackend(final Socket socket) throws IOException
    {
        this.socket = socket;
        
        // replace DummySocketImpl
        if (IS_JAVA13PLUS) {
           // A null impl or any class other than sun.nio.ch.DummySocketImpl is left alone; only
           // that class is replaced, with an instance PLAIN_SOCKET_IMPL builds from the argument
           // false.
           Object impl = IMPL.getObject(this.socket);
           if (impl != null) {
              if (impl.getClass().getName().equals("sun.nio.ch.DummySocketImpl")) {
                 IMPL.setObject(this.socket, PLAIN_SOCKET_IMPL.newInstance(false));
              }
           }
        }
    }

    public static SocketBackend attachToPrime(final Object socketImpl)
            throws IOException
    {
        // Builds a backend on a fresh, unconnected Socket.
        return attachToPrime(socketImpl, new Socket());
    }

    private static SocketBackend attachToPrime(final Object socketImpl,
                                               final Object socket)
            throws IOException
    {
        return new SocketBackend((Socket) socket);
    }

    public Socket getSocket()
    {
        return this.socket;
    }

    public void bind(final InetAddressStruct address, final int port)
            throws IOException
    {
        InetAddress addr = null;
        if (address != null)
        {
            addr = InetAddressBackend.fromStruct(address);
        }
        // A null struct, or one fromStruct maps to null, binds to InetSocketAddress(null, port),
        // the wildcard address, and skips the bind rule.
        if (addr != null)
        {
            if (BIND_SECURITY_INTERCEPTOR
                    .isAllowed(addr.getHostAddress(), port) == false)
            {
                throw new BindException("Address already in use");
            }
        }
        this.socket.bind(new InetSocketAddress(addr, port));
    }

    /**
     * Picks the target in one of three ways: a struct that resolves to an address is checked and
     * then connected; otherwise a host name is resolved through InetSocketAddress and checked when
     * resolution succeeds; with neither, the socket connects to InetSocketAddress(null, port).
     */
    public void connect(final InetAddressStruct address, final String host,
                        final int port, final int timeout) throws IOException
    {
        InetAddress addr = InetAddressBackend.fromStruct(address);
        if (addr != null)
        {
            if (!CONNECT_SECURITY_INTERCEPTOR.isAllowed(addr.getHostAddress(), port))
                throw new IOException("Connection refused");
        }
        else if (host != null)
        {
            InetSocketAddress target = new InetSocketAddress(host, port);
            // getAddress() is read only after isUnresolved() is false, since it is null for an
            // unresolved host.
            if (!target.isUnresolved()
                    && !CONNECT_SECURITY_INTERCEPTOR.isAllowed(
                            target.getAddress().getHostAddress(), port))
                throw new IOException("Connection refused");
            // timeout passes unchanged to Socket.connect, where 0 means no limit.
            this.socket.connect(target, timeout);
            return;
        }

        this.socket.connect(new InetSocketAddress(addr, port), timeout);
    }


    /**
     * Socket.createImpl(boolean) is not public, so it is called through the nested
     * PrivilegedAccessor's reflective handle.
     */
    public void create(final boolean stream) throws SocketException
    {
        PrivilegedAccessor.createImpl(this.socket, stream);
    }


    /**
     * Each option id maps to one Socket setter, and data must carry the boxed type that setter
     * takes, or the cast throws ClassCastException. Broadcast and multicast ids reach
     * VMLog.__assert and change nothing.
     */
    public void setOption(final int optionId, final Object data)
            throws SocketException
    {
        switch (optionId)
        {
        case SocketOptions.SO_TIMEOUT:
        {
            this.socket.setSoTimeout(((Integer) data).intValue());
            break;
        }
        case SocketOptions.SO_BROADCAST:
        {
            VMLog.__assert(false, "not supported here");
            break;
        }
        case SocketOptions.IP_MULTICAST_IF:
        {
            VMLog.__assert(false, "not supported here");
            break;
        }
        case SocketOptions.IP_MULTICAST_IF2:
        {
            VMLog.__assert(false, "not supported here");
            break;
        }
        case SocketOptions.IP_MULTICAST_LOOP:
        {
            VMLog.__assert(false, "not supported here");
            break;
        }
        case SocketOptions.TCP_NODELAY:
        {
            this.socket.setTcpNoDelay(((Boolean) data).booleanValue());
            break;
        }
        case SocketOptions.IP_TOS:
        {
            this.socket.setTrafficClass(((Integer) data).intValue());
            break;
        }
        case SocketOptions.SO_SNDBUF:
        {
            this.socket.setSendBufferSize(((Integer) data).intValue());
            break;
        }
        case SocketOptions.SO_KEEPALIVE:
        {
            this.socket.setKeepAlive(((Boolean) data).booleanValue());
            break;
        }
        case SocketOptions.SO_OOBINLINE:
        {
            this.socket.setOOBInline(((Boolean) data).booleanValue());
            break;
        }
        case SocketOptions.SO_LINGER:
        {
            // a Boolean value turns lingering off, an Integer sets the linger time
            if (data instanceof Boolean)
            {
                this.socket.setSoLinger(false, 0);
            }
            else
            {
                this.socket.setSoLinger(true, ((Integer) data).intValue());
            }
            break;
        }
        case SocketOptions.SO_RCVBUF:
        {
            this.socket.setReceiveBufferSize(((Integer) data).intValue());
            break;
        }
        case SocketOptions.SO_REUSEADDR:
        {
            this.socket.setReuseAddress(((Boolean) data).booleanValue());
            break;
        }
        default:
        {
            VMLog.__assert(false, "unknown type");
            break;
        }
        }
    }

    /**
     * Reads each supported option back from the Socket and boxes it; broadcast, multicast and
     * unknown ids reach VMLog.__assert and return null.
     */
    public Object getOption(final int optionId) throws SocketException
    {
        try
        {
            switch (optionId)
            {
            case SocketOptions.SO_TIMEOUT:
            {
                return new Integer(this.socket.getSoTimeout());
            }
            case SocketOptions.SO_BROADCAST:
            {
                VMLog.__assert(false, "not supported here");
                return null;
            }
            case SocketOptions.IP_MULTICAST_IF:
            {
                VMLog.__assert(false, "not supported here");
                return null;
            }
            case SocketOptions.IP_MULTICAST_IF2:
            {
                VMLog.__assert(false, "not supported here");
                return null;
            }
            case SocketOptions.IP_MULTICAST_LOOP:
            {
                VMLog.__assert(false, "not supported here");
                return null;
            }
            case SocketOptions.TCP_NODELAY:
            {
                return Boolean.valueOf(this.socket.getTcpNoDelay());
            }
            case SocketOptions.IP_TOS:
            {
                return new Integer(this.socket.getTrafficClass());
            }
            case SocketOptions.SO_SNDBUF:
            {
                return new Integer(this.socket.getSendBufferSize());
            }
            case SocketOptions.SO_KEEPALIVE:
            {
                return Boolean.valueOf(this.socket.getKeepAlive());
            }
            case SocketOptions.SO_OOBINLINE:
            {
                return Boolean.valueOf(this.socket.getOOBInline());
            }
            case SocketOptions.SO_LINGER:
            {
                // Socket.getSoLinger gives -1 when lingering is off, e.g. after
                // setOption(SO_LINGER, Boolean.FALSE).
                return new Integer(this.socket.getSoLinger());
            }
            case SocketOptions.SO_RCVBUF:
            {
                return new Integer(this.socket.getReceiveBufferSize());
            }
            case SocketOptions.SO_REUSEADDR:
            {
                return Boolean.valueOf(this.socket.getReuseAddress());
            }
            default:
            {
                VMLog.__assert(false, "unknown type " + optionId);
                return null;
            }
            }
        }
        catch (IOException e)
        {
            // Any IOException, SocketException included, is rewrapped as a SocketException
            // carrying the original's toString() text.
            throw new SocketException(e.toString());
        }
    }

    /**
     * The stream is fetched once and reused on later calls, so calling this again does nothing.
     */
    public void initInputStream() throws IOException
    {
        if (this.socketInput == null)
        {
            this.socketInput = this.socket.getInputStream();
        }
    }

    public void initOutputStream() throws IOException
    {
        if (this.socketOutput == null)
        {
            this.socketOutput = this.socket.getOutputStream();
        }
    }

    /**
     * Closes the Socket first and then the selector if one is held; an IOException from the Socket
     * skips the selector close.
     */
    public synchronized void close() throws IOException
    {
        this.socket.close();
        if (this.selector != null)
        {
            this.selector.close();
        }
    }

    public void sendUrgentData(final int data) throws IOException
    {
        this.socket.sendUrgentData(data);
    }


    public void write(final byte[] bytes, final int offset, final int count)
            throws IOException
    {
        // Requires initOutputStream first, since socketOutput starts out null.
        this.socketOutput.write(bytes, offset, count);
    }

    public int read(final byte[] bytes, final int offset, final int count)
            throws IOException
    {
        // Requires initInputStream first; returns -1 at end of stream, as InputStream.read does.
        return this.socketInput.read(bytes, offset, count);
    }

    public int available() throws IOException
    {
        return this.socketInput.available();
    }

    public void shutdownOutput() throws IOException
    {
        if (this.socket != null)
        {
            this.socket.shutdownOutput();
        }

    }

    public void shutdownInput() throws IOException
    {
        if (this.socket != null)
        {
            this.socket.shutdownInput();
        }
    }

    public int getPort()
    {
        return this.socket.getPort();
    }

    public int getLocalPort()
    {
        return this.socket.getLocalPort();
    }

    /**
     * Builds the struct through InetAddressBackend.getLocalHost, whereas getInetAddress uses
     * toStruct.
     */
    public InetAddressStruct getLocalAddress()
    {
        return InetAddressBackend
                .getLocalHost(this.socket.getLocalAddress());
    }

    public InetAddressStruct getInetAddress()
    {
        return InetAddressBackend.toStruct(this.socket.getInetAddress());
    }

    /**
     * Returns a cached struct for the local address when lookupCache finds one. Otherwise it
     * builds a struct and records the address in it with setHost, the value lookupCache compares
     * against. Returns null when getLocalAddress gives null.
     */
    public InetAddressStruct getLocalAddress(
            final InetAddressStruct[] inetAddressCache, final char cachePtr)
    {
        InetAddressStruct hInetAddress;
        InetAddress address = this.socket.getLocalAddress();

        if (address != null)
        {
            hInetAddress = lookupCache(address, inetAddressCache, cachePtr);

            if (hInetAddress != null)
            {
                return hInetAddress;
            }
            
            hInetAddress = InetAddressBackend.getLocalHost(address);
            hInetAddress.setHost(address);
            return hInetAddress;
        }
        return null;
    }

    /**
     * Cache slots are 8192 apart in the 16-bit cachePtr space, so ptr >> 13 gives a slot from 0 to
     * 7, and the array needs at least eight entries. Starting one slot below cachePtr and stepping
     * down, the loop checks the seven other slots. Example: cachePtr 16384 (slot 2) visits 8192,
     * 0, 57344, 49152, 40960, 32768 and 24576, that is slots 1, 0, 7, 6, 5, 4 and 3.
     */
    private InetAddressStruct lookupCache(final InetAddress address,
                                          final InetAddressStruct[] inetAddressCache, final char cachePtr)
    {
        // cache slots are INC apart in cachePtr; the slot index is ptr >> S_INC
        final int INC = (1024 << 3);
        final int S_INC = 10 + 3;
        InetAddressStruct hInetAddress;
        char ptr;
        // The char cast makes the subtraction wrap modulo 65536, so the loop reaches cachePtr
        // again after exactly seven checks for any starting value.
        for (ptr = (char) (cachePtr - INC); ptr != (cachePtr); ptr -= INC)
        {

            hInetAddress = inetAddressCache[ptr >> S_INC];
            if (address.equals(hInetAddress.getHost()))
            {
                return hInetAddress;
            }
        }
        return null;
    }

    /**
     * Uses the same cache lookup as the local-address overload, but for the remote address, and
     * builds a new struct with toStruct.
     */
    public InetAddressStruct getInetAddress(
            final InetAddressStruct[] inetAddressCache, final char cachePtr)
    {
        InetAddressStruct hInetAddress;
        InetAddress address = this.socket.getInetAddress();

        if (address != null)
        {
            hInetAddress = lookupCache(address, inetAddressCache, cachePtr);

            if (hInetAddress != null)
            {
                return hInetAddress;
            }

            hInetAddress = InetAddressBackend.toStruct(address);
            hInetAddress.setHost(address);
            return hInetAddress;
        }
        return null;
    }

    /**
     * Closes only the input stream, and only once initInputStream has set it.
     */
    public void closeInput() throws IOException
    {
        if (this.socketInput != null)
        {
            this.socketInput.close();
        }
    }

    /**
     * Expose the lower and upper port-range bounds that sun.net.PortConfig reports.
     */
    public static int portConfigGetLower()
    {
        return PortConfig.getLower();
    }

    public static int portConfigGetUpper()
    {
        return PortConfig.getUpper();
    }

    /**
     * Reaches the private Socket.impl field and asks that SocketImpl for its FileDescriptor
     * through GET_FILE_DESCRIPTOR. It then reads FileDescriptor's private int fd, and the Integer
     * from Field.get is unboxed for the return.
     */
    public int getRealFD() throws NoSuchFieldException, IllegalAccessException {
        Field socketImpl = ReflectionUtils.getDeclaredFieldUnsafe(Socket.class, "impl");

        SocketImpl simpl = (SocketImpl) socketImpl.get(socket);

        FileDescriptor fdObj = GET_FILE_DESCRIPTOR.invoke(simpl);

        Field fdInt = ReflectionUtils.getDeclaredFieldUnsafe(FileDescriptor.class, "fd");
        return (Integer) fdInt.get(fdObj);

    }

    /**
     * Holds the reflective handle for Socket.createImpl(boolean) that create uses.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends
            drlvm.unsafe.PrivilegedAccessor
    {
        private static final MethodAccess CREATE_IMPL =
                new MethodAccess(BuiltInSelfTest.NET, "java/net/Socket.createImpl(Z)V");

        private static void createImpl(final Socket socket,
                                       final boolean stream) throws SocketException {
            CREATE_IMPL.invoke(socket, stream);
        }
    }

}
