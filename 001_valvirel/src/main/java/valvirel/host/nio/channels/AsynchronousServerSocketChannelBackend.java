package valvirel.host.nio.channels;

import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.net.BindException;
import java.net.NetworkInterface;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.spi.AsynchronousChannelProvider;

import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.host.net.InetSocketAddressStruct;

/**
 * Backend class for {@link java.nio.channels.AsynchronousServerSocketChannel}.
 */
@Inaccessible
public final class AsynchronousServerSocketChannelBackend {

    private static final NetworkSecurityInterceptor SERVER_BIND_SECURITY_INTERCEPTOR =
            NetworkSecurityInterceptor.forRuleType( RuleType.NETWORK_SERVERBIND );
    private static final NetworkSecurityInterceptor ACCEPT_SECURITY_INTERCEPTOR =
            NetworkSecurityInterceptor.forRuleType( RuleType.NETWORK_ACCEPT );

    /**
     * The wrapped AsynchronousServerSocketChannel instance.
     */
    private final AsynchronousServerSocketChannel hostChannel;

    /**
     * Creates an AsynchronousServerSocketChannelBackend wrapping a host
     * AsynchronousServerSocketChannel.
     * 
     * @param channelGroup the channel group the new channel is bound to.
     * @return the created AsynchronousServerSocketChannelBackend instance.
     * @throws IOException if the attempt to open the channel failed.
     */
    public static AsynchronousServerSocketChannelBackend openServerSocketChannel(
            AsynchronousChannelGroupBackend channelGroup ) throws IOException {
        // getChannelGroup is called directly on channelGroup, so it must not be null.
        AsynchronousServerSocketChannel hostServerSocketChannel =
                AsynchronousChannelProvider.provider().openAsynchronousServerSocketChannel(
                        channelGroup.getChannelGroup() );
        return new AsynchronousServerSocketChannelBackend( hostServerSocketChannel );
    }

    /**
     * Constructor for an AsynchronousServerSocketChannelBackend.
     * 
     * @param hostChannel the host AsynchronousServerSocketChannel to be wrapped by this backend.
     */
    private AsynchronousServerSocketChannelBackend(
            AsynchronousServerSocketChannel hostChannel ) {
        this.hostChannel = hostChannel;
    }

    /**
     * Accepts a connection from a client.
     * 
     * @return a HostFuture wrapping the Future of the host accept operation.
     */
    public AsynchronousChannelUtils.HostFuture accept() {
        // The rule is checked against the server's own local address, not the peer's. A rejection
        // yields a future that is already done, and its get throws ExecutionException carrying an
        // IOException.
        if ( !AsynchronousChannelUtils.checkNetworkRule( ACCEPT_SECURITY_INTERCEPTOR,
                AsynchronousChannelUtils.getLocalAddress( hostChannel ) ) ) {
            return AsynchronousChannelUtils.getHostFuture(
                    new AsynchronousChannelUtils.RuleViolationFuture( "Accept not allowed "
                            + "due to security violation" ) );
        }
        return AsynchronousChannelUtils.getHostFuture( hostChannel.accept() );
    }

    /**
     * Accepts a connection from a client.
     * 
     * @param attachment the object to associated with the accept operation.
     * @param completionHandlerAccessor the instance of the user's CompletionHandler to be
     *            associated with the accept operation.
     */
    public void accept( Object attachment, CompletionHandlerGuestAccessor completionHandlerAccessor ) {
        AsynchronousChannelUtils.GuestCompletionHandler completionHandler =
                AsynchronousChannelUtils.getGuestCompletionHandler( completionHandlerAccessor );

        // A rejection reaches the guest handler synchronously on the calling thread, and the host
        // accept is never started.
        if ( !AsynchronousChannelUtils.checkNetworkRule( ACCEPT_SECURITY_INTERCEPTOR,
                AsynchronousChannelUtils.getLocalAddress( hostChannel ) ) ) {
            completionHandler.failed( new IOException( "Accept not allowed due "
                    + "to security violation" ), attachment );
            return;
        }
        // The accepted AsynchronousSocketChannel reaches the guest wrapped as an
        // AsynchronousSocketChannelBackend by getTypeForGuest.
        hostChannel.accept( attachment, completionHandler );
    }

    /**
     * Binds the channel's socket to a local address.
     * 
     * @param inetSocketAddressStruct the local address that must then be converted into host
     *            format.
     * @param backlog the maximum number of pending connections.
     * @throws IOException if the bind operation fails or is not allowed.
     */
    public void bind( InetSocketAddressStruct inetSocketAddressStruct, int backlog )
            throws IOException {
        // A rejected address is reported as BindException before the host bind is tried. A null
        // struct converts to null, which passes the rule and lets the host bind to an
        // automatically assigned address.
        if ( !AsynchronousChannelUtils.checkNetworkRule( SERVER_BIND_SECURITY_INTERCEPTOR,
                AsynchronousChannelUtils.fromStruct( inetSocketAddressStruct ) ) ) {
            throw new BindException( "Address already in use" );
        }

        // The struct is converted a second time, giving an address equal to the one checked. A
        // backlog of zero or less lets the host choose its default.
        hostChannel.bind( AsynchronousChannelUtils.fromStruct( inetSocketAddressStruct ), backlog );
    }

    /**
     * Sets the given socket option.
     * 
     * @param name the String holding the socket option.
     * @param value the Object containing the value of the given socket option.
     * @throws IOException if the given socket option cannot be configured.
     */
    public void setOption( String name, Object value ) throws IOException {
        // An unknown option name throws UnsupportedOperationException before the host channel is
        // called.
        hostChannel.setOption( AsynchronousChannelUtils.getSocketOption( name ), value );
    }

    /**
     * Closes the channel.
     * 
     * @throws IOException if an error occurs while closing the channel.
     */
    public void close() throws IOException {
        try {
            hostChannel.close();
        } catch ( Throwable t ) {
            // Errors and runtime exceptions from close are wrapped, so callers only ever see
            // IOException.
            if ( !( t instanceof IOException ) ) {
                t = new IOException( t );
            }
            throw (IOException) t;
        }
    }

    /**
     * Returns the local address of the given channel's socket.
     * 
     * @return the channel's local address as an InetSocketAddressStruct object.
     * @throws IOException if the local address could not be retrieved.
     */
    public InetSocketAddressStruct getLocalAddress() throws IOException {
        return AsynchronousChannelUtils.toStruct( hostChannel.getLocalAddress() );
    }

    /**
     * Returns the value of given socket option.
     * 
     * @param name the String holding the socket option.
     * @return the Object containing the value of the given socket option.
     * @throws IOException if the value of the given socket option could not be retrieved.
     */
    public Object getOption( String name ) throws IOException {
        Object result = hostChannel.getOption( AsynchronousChannelUtils.getSocketOption( name ) );
        if ( result instanceof NetworkInterface ) {
            if ( AsynchronousChannelUtils.DEBUG_BUILD ) {
                VMLog.__assert( false, "not implemented yet" );
            }
            result = null;
        }
        return result;
    }

    /**
     * Returns set of socket options supported by this channel.
     * 
     * @return a String[] containing the names of the supported options.
     */
    public String[] supportedOptions() {
        return AsynchronousChannelUtils.getSocketOptions( hostChannel.supportedOptions() );
    }

    /**
     * Determines whether the channel's socket is open.
     * 
     * @return a boolean indicating whether the channel's socket is open (true) or not (false).
     */
    public boolean isOpen() {
        return hostChannel.isOpen();
    }

    /**
     * Returns a String representation of the channel, which is simply the String representation of
     * the wrapped host channel.
     * 
     * @return the String representing the channel.
     */
    public String toString() {
        return hostChannel.toString();
    }

}
