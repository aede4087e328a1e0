/*
 * Chooses between a plain and an SSL server socket backend. The SSL backend differs only by
 * overriding createServerSocket; binding, backlog and the checks stay with ServerSocketBackend.
 */
package valvirel.host.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Creates the server socket backends, plain or SSL.
 */
public final class ServerSocketBackendFactory
{
    public static ServerSocketBackend createServerSocketBackend(final InetAddress address,
            final int port, final int backlog, final boolean ssl) throws IOException
    {
        // The ssl flag alone picks the class; address, port and backlog pass through unchanged.
        return ssl ? new SSLServerSocketBackend(address, port, backlog)
                   : new ServerSocketBackend(address, port, backlog);
    }

    /**
     * A server socket backend whose socket comes from the default SSL server socket factory; the
     * bind and accept rules apply to it as to a plain one.
     */
    private static final class SSLServerSocketBackend extends ServerSocketBackend
    {
        SSLServerSocketBackend(final InetAddress address, final int port, final int backlog)
                throws IOException
        {
            super(address, port, backlog);
        }

        @Override
        protected ServerSocket createServerSocket(final int port, final int backlog,
                final InetAddress address) throws IOException
        {
            // Uses the JVM-wide default SSL factory, so key and protocol settings come from the
            // default SSLContext. It throws IOException, for example when the port is taken.
            return SSLServerSocketFactory.getDefault().createServerSocket(port, backlog, address);
        }
    }

    private ServerSocketBackendFactory()
    {
    }
}
