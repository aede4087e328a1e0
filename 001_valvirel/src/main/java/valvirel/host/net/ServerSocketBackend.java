/*
 * Wraps a java.net.ServerSocket and exposes bind, accept, option and query calls in terms of
 * InetAddressStruct and SocketOptions ids. It filters binds and accepted connections through two
 * NetworkSecurityInterceptor rule sets. A caller-given bind address is checked against the
 * server-bind rule before the socket binds. Each accepted Socket's remote address is checked
 * against the accept rule together with the local port, and rejected connections are closed while
 * accept keeps waiting. The SocketUtils instance, made alongside the ServerSocket, holds the user
 * timeout and the hasData flag that accept's loop reads, and allowed connections come back as
 * SocketBackend objects.
 */
package valvirel.host.net;

import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.host.misc.SocketUtils;

/**
 * ServerSocket backend implementation using ServerSocket.
 */
@Inaccessible
public class ServerSocketBackend
{
    /**
     * Set by a constructor or, while still null, by setServerSocket; every other method
     * dereferences it without a null check.
     */
    protected ServerSocket serverSocket;

    /**
     * Rebuilt each time serverSocket is assigned here, so it wraps the socket this backend
     * currently holds.
     */
    private SocketUtils socketUtils;

    /**
     * Consulted with the host address and port before a caller-given address is bound; a refusal
     * surfaces as BindException.
     */
    private static final NetworkSecurityInterceptor SERVER_BIND_SECURITY_INTERCEPTOR =
            NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_SERVERBIND);
    /**
     * Consulted with the remote host address and this socket's local port for each connection that
     * accept obtains.
     */
    private static final NetworkSecurityInterceptor ACCEPT_SECURITY_INTERCEPTOR =
            NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_ACCEPT);

    //
    // Encapsulated ServerSocket
    //

    protected ServerSocketBackend(final ServerSocket serverSocket)
    {
        // Wraps an existing ServerSocket as is, with the SocketUtils that accept and
        // setOption(SO_TIMEOUT) use.
        this.serverSocket = serverSocket;
        this.socketUtils = new SocketUtils(serverSocket);
    }

    //
    // ServerSocket constructor
    //

    public ServerSocketBackend(final InetAddress address,
                               final int port, final int backlog)
            throws IOException
    {
        // Only an explicit address is checked; with a null address no bind rule is consulted at
        // all.
        if (address != null)
        {
            address.getHostName();
            checkBindAllowed(address, port);
        }

        // A null address with port 0 or below yields an unbound ServerSocket for a later bind
        // call; every other combination binds now, e.g. a null address with port 8080 binds the
        // wildcard address on 8080 through createServerSocket.
        if ((address == null) && (port < 1))
        {
            this.serverSocket = new ServerSocket();
        }
        else
        {
            this.serverSocket = createServerSocket(port, backlog, address);
        }

        this.socketUtils = new SocketUtils(serverSocket);
    }

    public ServerSocket getServerSocket()
    {
        return serverSocket;
    }

    /**
     * Assigns only when no socket is held yet; a later call leaves the first socket and its
     * SocketUtils in place.
     */
    public void setServerSocket(final ServerSocket serverSocket)
    {
        if (this.serverSocket == null)
        {
            this.serverSocket = serverSocket;
            this.socketUtils = new SocketUtils(this.serverSocket);
        }
        VMLog.__assert(this.serverSocket != null,
                       "serverSocket is already initialized");
    }

    /**
     * Reports a refused bind with the same exception type and message as a real address conflict,
     * so callers handle both alike.
     */
    private void checkBindAllowed(final InetAddress address, final int port)
            throws BindException
    {
        if (SERVER_BIND_SECURITY_INTERCEPTOR
                .isAllowed(address.getHostAddress(), port) == false)
            throw new BindException("Address already in use");
    }

    /**
     * Protected so a subclass can supply a different ServerSocket; the public constructor routes
     * every immediate bind through here.
     */
    protected ServerSocket createServerSocket(final int port,
                                              final int backlog, final InetAddress address)
            throws IOException
    {
        return new ServerSocket(port, backlog, address);
    }

    //
    // ServerSocket Methods
    //

    public void bind(final InetAddressStruct address,
                     final int port, final int backlog) throws IOException
    {
        InetAddress addr = null;

        if (address != null)
        {
            addr = InetAddressBackend.fromStruct(address);
        }

        // Without a usable struct the socket binds to InetAddressBackend.getValidLocalHost(), and
        // that path skips the server-bind check, which only runs for a caller-given address.
        if (addr == null)
        {
            addr = InetAddressBackend.getValidLocalHost();
        }
        else
        {
            addr.getHostName();
            checkBindAllowed(addr, port);
        }

        serverSocket.bind(new InetSocketAddress(addr, port), backlog);

    }

    /**
     * Blocks until an accepted connection passes the accept rule, and returns it wrapped in a new
     * SocketBackend.
     */
    public SocketBackend accept(final Object socketImpl) throws IOException
    {
        SocketBackend newSocketBackend = null;

        Thread currentThread = Thread.currentThread();
        try
        {
            // Marks the current thread as receiving for the whole wait; the finally block clears
            // the mark on every exit, a rethrown timeout included.
            socketUtils.setReceiving(currentThread, true);
            long start = 0;
            // start stays 0 when no user timeout is set, and a zero start makes each later
            // SocketTimeoutException be ignored.
            if (socketUtils.getUserTimeout() > 0)
            {
                start = System.currentTimeMillis();
            }
            // hasData is the loop's exit condition; within this method it is set only when an
            // allowed connection arrives.
            while (!socketUtils.hasData)
            {
                try
                {

                    final Socket socket = serverSocket.accept();
                    
                    // A rejected peer is closed and the loop calls accept again, so the caller
                    // never receives it; a failed close is only logged.
                    if (!ACCEPT_SECURITY_INTERCEPTOR.isAllowed(socket.getInetAddress().getHostAddress(), serverSocket.getLocalPort()))
                    {
                       try
                       {
                          socket.close();
                       }
                       catch (IOException e)
                       {
                          VMLog.error("JAF: Failed to close port after rejected connection.");
                       }
                       // loop will continue and accept again additional connections
                    }
                    else
                    {
                       socketUtils.hasData = true;
                       newSocketBackend = new SocketBackend(socket);
                    }

                }
                catch (SocketTimeoutException e)
                {
                    // Example: with a user timeout set and a SocketTimeoutException after 3000 ms,
                    // elapsed is 3000 and hasTimeoutExpired decides between rethrowing and
                    // accepting again; with no user timeout the exception is dropped and accept
                    // retries.
                    if (start > 0)
                    {
                        long elapsed = System.currentTimeMillis() - start;
                        if (socketUtils.hasTimeoutExpired(elapsed))
                        {
                            throw e;
                        }
                    }
                }
            }

            if (newSocketBackend != null)
            {
                return newSocketBackend;
            }
            VMLog.__assert(false, "Backend cannot be null");
            return null;
        }
        finally
        {
            socketUtils.setReceiving(currentThread,
                                                      false);
        }
    }

    /**
     * Only SO_TIMEOUT, SO_RCVBUF and SO_REUSEADDR take effect; the other ids reach VMLog.__assert
     * and change nothing. data must carry the boxed type the option uses, or the cast throws
     * ClassCastException.
     */
    public void setOption(final int optionId, final Object data)
            throws SocketException
    {
        switch (optionId)
        {
        case SocketOptions.SO_TIMEOUT:
        {
            // The timeout goes to SocketUtils, the source of getUserTimeout that accept reads,
            // rather than to the ServerSocket.
            socketUtils.setupTimeout(((Integer) data).intValue());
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
            VMLog.__assert(false, "not supported here");
            break;
        }
        case SocketOptions.IP_TOS:
        {
            VMLog.__assert(false, "not supported here");
            break;
        }
        case SocketOptions.SO_SNDBUF:
        {
            VMLog.__assert(false, "not supported here");
            break;
        }
        case SocketOptions.SO_KEEPALIVE:
        {
            VMLog.__assert(false, "not supported here");
            break;
        }
        case SocketOptions.SO_OOBINLINE:
        {
            VMLog.__assert(false, "not supported here");
            break;
        }
        case SocketOptions.SO_LINGER:
        {
            VMLog.__assert(false, "not supported here");
            break;
        }
        case SocketOptions.SO_RCVBUF:
        {
            serverSocket.setReceiveBufferSize(((Integer) data).intValue());
            break;
        }
        case SocketOptions.SO_REUSEADDR:
        {
            serverSocket.setReuseAddress(((Boolean) data).booleanValue());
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
     * Answers SO_TIMEOUT, SO_RCVBUF and SO_REUSEADDR from the ServerSocket, boxed as Integer or
     * Boolean; other ids reach VMLog.__assert and return null.
     */
    public Object getOption(final int optionId) throws SocketException
    {
        try
        {
            switch (optionId)
            {
            case SocketOptions.SO_TIMEOUT:
            {
                return new Integer(serverSocket.getSoTimeout());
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
                VMLog.__assert(false, "not supported here");
                return null;
            }
            case SocketOptions.IP_TOS:
            {
                VMLog.__assert(false, "not supported here");
                return null;
            }
            case SocketOptions.SO_SNDBUF:
            {
                VMLog.__assert(false, "not supported here");
                return null;
            }
            case SocketOptions.SO_KEEPALIVE:
            {
                VMLog.__assert(false, "not supported here");
                return null;
            }
            case SocketOptions.SO_OOBINLINE:
            {
                VMLog.__assert(false, "not supported here");
                return null;
            }
            case SocketOptions.SO_LINGER:
            {
                VMLog.__assert(false, "not supported here");
                return null;
            }
            case SocketOptions.SO_RCVBUF:
            {
                return new Integer(serverSocket.getReceiveBufferSize());
            }
            case SocketOptions.SO_REUSEADDR:
            {
                return new Boolean(serverSocket.getReuseAddress());
            }
            default:
            {
                VMLog.__assert(false, "unknown type");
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
     * synchronized so that concurrent close calls on the same backend run one at a time.
     */
    public synchronized void close() throws IOException
    {
        serverSocket.close();
    }

    /**
     * Converts the ServerSocket's local address into the struct form callers use.
     */
    public InetAddressStruct getInetAddress()
    {
        return InetAddressBackend.toStruct(serverSocket.getInetAddress());
    }

    public int getLocalPort()
    {
        return serverSocket.getLocalPort();
    }

    public boolean isBound()
    {
        return serverSocket.isBound();
    }

    public boolean isClosed()
    {
        return serverSocket.isClosed();
    }

    public int getRealFD() throws NoSuchFieldException, IllegalAccessException {
        VMLog.__assert(false, "in ServerSocketBackend getRealFD()");

        // Reads the private ServerSocket.impl field reflectively to reach its SocketImpl.
        Field serverSocketImpl = ReflectionUtils.getDeclaredFieldUnsafe(ServerSocket.class, "impl");

        SocketImpl simpl = (SocketImpl) serverSocketImpl.get(serverSocket);

        // SocketImpl.getFileDescriptor is invoked through MethodAccess, and the private int fd
        // field of that FileDescriptor is the returned number.
        FileDescriptor fdObj = new MethodAccess<FileDescriptor>(BuiltInSelfTest.NET, "java/net/SocketImpl.getFileDescriptor()Ljava/io/FileDescriptor;").invoke(simpl);
        Field fdInt = ReflectionUtils.getDeclaredFieldUnsafe(FileDescriptor.class, "fd");

        return (Integer) fdInt.get(fdObj);
    }
}
