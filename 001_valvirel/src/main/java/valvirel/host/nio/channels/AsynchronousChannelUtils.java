package valvirel.host.nio.channels;

import drlvm.misc.BuildInfo;
import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.FileLock;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.core.utils.FieldAccess;
import valvirel.host.HostThread;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.nio.ByteBufferBackend;

// This class contains all of the utility methods needed by the *ChannelBackend classes in this
// package.
@Inaccessible
public final class AsynchronousChannelUtils {

    /**
     * Evaluated once, at class initialization.
     */
    static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

    /**
     * HashMap used to convert a socket option from a string to a SocketOption instance.
     */
    private volatile static HashMap<String, SocketOption> standardSocketOptions;

    private static final String LINUX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME =
            "sun.nio.ch.LinuxAsynchronousChannelProvider";
    private static final String SOLARIS_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME =
            "sun.nio.ch.SolarisAsynchronousChannelProvider";
    private static final String AIX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME =
            "sun.nio.ch.AixAsynchronousChannelProvider";

    /**
     * Only the class name of the system-wide default provider is compared.
     */
    public static boolean isLinuxChannelProvider() {
        return getHostProviderName().equals(LINUX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME);
    }

    public static boolean isSolarisChannelProvider() {
        return getHostProviderName().equals(SOLARIS_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME);
    }

    public static boolean isAixChannelProvider() {
        return getHostProviderName().equals(AIX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME);
    }

    public static String getHostProviderName() {
        return AsynchronousChannelProvider.provider().getClass().getName();
    }

    /**
     * Converts a given Object instance from the host format to the guest format. Numbers, Strings,
     * Booleans and Characters are returned unchanged, AsynchronousSocketChannel and FileLock
     * instances are wrapped in their valvirel Backend classes. Any other type is unexpected and
     * yields false. If the value instance is null, it is returned unmodified.
     * 
     * @param value instance value that should be converted, if needed.
     * @param savedAsyncState the async state that holds additional needed differences between host
     *            and guest types. This is required for FileLocks.
     * @return the converted Object.
     */
    static Object getTypeForGuest( Object value, Object[] savedAsyncState ) {
        // A null result, such as the Void result of a connect, passes through unchanged.
        if ( value == null ) {
            return null;
        }

        Class valueType = value.getClass();
        // Read and write completions deliver Integer or Long counts, which pass unchanged. Number
        // is matched with instanceof, so every subclass passes. The other three are final classes
        // compared by exact type.
        if ( ( value instanceof Number ) || ( valueType == String.class )
                || ( valueType == Boolean.class ) || ( valueType == Character.class ) ) {
            // These types are not wrapper classes that should be converted.
            return value;
        } else if ( value instanceof AsynchronousSocketChannel ) {
            // the valvirel class that wraps AsynchronousSocketChannel needs to be returned
            return new AsynchronousSocketChannelBackend( (AsynchronousSocketChannel) value );
        } else if ( value instanceof FileLock ) {
            // the valvirel class that wraps FileLock needs to be returned
            return new FileLockBackend( (FileLock) value, savedAsyncState );
        } else {
            VMLog.__assert( false, "unexpected type=" + valueType );
        }
        return false;
    }

    /**
     * Converts an array of ByteBufferBackend instances to an array of ByteBuffer instances.
     * 
     * @param backends array of ByteBufferBackend instances to be converted.
     * @return the array of ByteBuffer instances.
     */
    static ByteBuffer[] getByteBuffers( ByteBufferBackend[] backends ) {
        // A null array yields null and an empty array yields an empty one. A null element makes
        // the loop throw NullPointerException.
        if ( backends != null ) {
            // convert the array of ByteBufferBackend instances into ByteBuffer instances
            ByteBuffer[] byteBuffers = new ByteBuffer[backends.length];
            for ( int ii = 0; ii < byteBuffers.length; ++ii ) {
                byteBuffers[ii] = backends[ii].getByteBuffer();
            }
            return byteBuffers;
        }
        return null;
    }

    /**
     * Obtains the socket options for a given channel in String form.
     * 
     * @param socketOptions set of socket options in SocketOption form.
     * @return the array of String instances representing the socket options.
     */
    static String[] getSocketOptions( Set socketOptions ) {
        // convert the set of socket options into an array of String names
        String[] names = new String[socketOptions.size()];
        Iterator optionIterator = socketOptions.iterator();
        // The loop is bounded by size(), so next() runs exactly that many times. Names come out in
        // the set's iteration order, and a null set throws NullPointerException.
        for ( int ii = 0; ii < names.length; ++ii ) {
            SocketOption option = (SocketOption) optionIterator.next();
            names[ii] = option.name();
        }
        return names;
    }

    /**
     * Initializes the HashMap used to convert a socket option from a string to a SocketOption
     * instance.
     * 
     * @return a HashMap instance for converting a socket option from String form to SocketOption
     *         form.
     */
    private static synchronized HashMap<String, SocketOption> initStandardSocketOptions() {
        if ( standardSocketOptions == null ) {
            // The keys equal the SocketOption.name() values of the standard options. A name
            // produced by getSocketOptions therefore maps back to the same option.
            final HashMap<String, SocketOption> options = new HashMap<String, SocketOption>();

            // Populates the HashMap with all possible socket options
            options.put( "IP_MULTICAST_IF", StandardSocketOptions.IP_MULTICAST_IF );
            options
                    .put( "IP_MULTICAST_LOOP", StandardSocketOptions.IP_MULTICAST_LOOP );
            options.put( "IP_MULTICAST_TTL", StandardSocketOptions.IP_MULTICAST_TTL );
            options.put( "IP_TOS", StandardSocketOptions.IP_TOS );
            options.put( "SO_BROADCAST", StandardSocketOptions.SO_BROADCAST );
            options.put( "SO_KEEPALIVE", StandardSocketOptions.SO_KEEPALIVE );
            options.put( "SO_LINGER", StandardSocketOptions.SO_LINGER );
            options.put( "SO_RCVBUF", StandardSocketOptions.SO_RCVBUF );
            options.put( "SO_REUSEADDR", StandardSocketOptions.SO_REUSEADDR );
            options.put( "SO_SNDBUF", StandardSocketOptions.SO_SNDBUF );
            options.put( "TCP_NODELAY", StandardSocketOptions.TCP_NODELAY );
            // Published only when filled, so an unlocked reader never sees part of it.
            standardSocketOptions = options;
        }
        return standardSocketOptions;
    }

    /**
     * Converts a socket option in String form to SocketOption form.
     * 
     * @param name socket option in String form.
     * @return the socket option represented by that String. If there is none, an
     *         UnsupportedOperationException is thrown.
     */
    static SocketOption getSocketOption( String name ) {
        // Initializes the HashMap if necessary.
        HashMap<String, SocketOption> localStandardSocketOptions = standardSocketOptions;
        // The volatile field is read once, so the null check and the lookup use the same
        // reference. The synchronized initializer builds the map at most once.
        if ( localStandardSocketOptions == null ) {
            localStandardSocketOptions = initStandardSocketOptions();
        }

        // Converts the socket option from String to SocketOption form
        SocketOption option = localStandardSocketOptions.get( name );
        // Names must match exactly, including case. Any other name, including null, ends in
        // UnsupportedOperationException.
        if ( option != null ) {
            return option;
        }
        throw new UnsupportedOperationException( "'" + name + "' not supported" );
    }

    /**
     * Returns the InetSocketAddressStruct associated with the given instance.
     * 
     * @param address the SocketAddress instance to be converted.
     * @return the InetSocketAddressStruct that is the guest counterpart to the given SocketAddress.
     */
    static final InetSocketAddressStruct toStruct( SocketAddress address ) {
        if ( address == null ) {
            return null;
        }

        // Only InetSocketAddress is expected here. Any other SocketAddress subclass fails at this
        // cast with ClassCastException.
        InetSocketAddress inetSocketAddress = (InetSocketAddress) address;
        InetSocketAddressStruct inetSocketAddressStruct = new InetSocketAddressStruct();

        // Sets the address, hostname, and port number for the given socket address.
        inetSocketAddressStruct.setHost( PrivilegedAccessor
                .getHolderHostname( inetSocketAddress ) );
        inetSocketAddressStruct.setAddress( InetAddressBackend.toStruct( PrivilegedAccessor
                .getHolderAddr( inetSocketAddress ) ) );
        inetSocketAddressStruct.setPort( PrivilegedAccessor.getHolderPort( inetSocketAddress ) );
        return inetSocketAddressStruct;
    }

    /**
     * Returns the InetSocketAddress associated with the given struct.
     * 
     * @param struct the InetSocketAddressStruct to be converted.
     * @return the InetSocketAddress that is the host counterpart to the given
     *         InetSocketAddressStruct.
     */
    static final InetSocketAddress fromStruct( InetSocketAddressStruct struct ) {
        if ( struct == null ) {
            return null;
        }
        // The host string in the struct is not used, only the address and the port.
        // InetSocketAddress rejects a port outside 0 to 65535 with IllegalArgumentException. A
        // null address here means the wildcard address.
        return new InetSocketAddress( InetAddressBackend.fromStruct( struct.getAddress() ),
                struct.getPort() );
    }

    /**
     * GuestThreadFactory class that allows the user's ThreadFactory instances to be used by
     * AsynchronousSocketChannel instances.
     * 
     * The user's instance of ThreadFactory is held in guestAccessor.
     */
    @Inaccessible
    public final static class GuestThreadFactory implements ThreadFactory {
        private ThreadFactoryGuestAccessor guestAccessor;

        GuestThreadFactory( ThreadFactoryGuestAccessor guestAccessor ) {
            this.guestAccessor = guestAccessor;
        }

        public Thread newThread( Runnable r ) {
            // Invokes the user's newThread() function and unwraps the local Thread from the
            // resulting ThreadBackend instance.
            ThreadBackend threadBackend = guestAccessor.newThread( r );
            // A null from the guest factory is passed through, which ThreadFactory permits as the
            // signal that no thread was created.
            if ( threadBackend == null ) {
                return null;
            }

            // verify that this is an instance of HostThread by obtaining the local backing
            // Thread instance.
            Thread thread = threadBackend.getLocalThread();
            // A thread that is not a HostThread is still returned and only logged.
            if ( !( thread instanceof HostThread ) ) {
                VMLog.warn( LogCategory.NIO, "GuestThreadFactory returning a non-HostThread" );
            }
            return thread;
        }

    }

    /**
     * Returns a GuestExecutorServices backed by a given guest thread pool (ExecutorService).
     * 
     * @param guestAccessor the instance of ExecutorServiceGuestAccessor that is to back the
     *            GuestExecutorService.
     * @return a GuestExecutorService instance.
     */
    public static GuestExecutorService getGuestExecutorService(
            ExecutorServiceGuestAccessor guestAccessor ) {
        // The constructor rejects null, so this check keeps a missing guest executor as null
        // instead of an exception.
        if ( guestAccessor == null ) {
            return null;
        } else {
            return new GuestExecutorService( guestAccessor );
        }
    }

    /**
     * GuestExecutorService class that allows a user instance of ExecutorService (the guest thread
     * pool) to be used by AsynchronousSocketChannel instances.
     * 
     * The user's instance of ExecutorService is held in guestAccessor.
     */
    @Inaccessible
    public final static class GuestExecutorService implements ExecutorService {

        // the valvirel accessor object representing the guest ExecutorService
        private ExecutorServiceGuestAccessor guestAccessor;

        private GuestExecutorService( ExecutorServiceGuestAccessor guestAccessor ) {
            if ( guestAccessor == null ) {
                throw new NullPointerException();
            }
            this.guestAccessor = guestAccessor;
        }

        public void execute( Runnable command ) {
            guestAccessor.execute( command );
        }

        public void shutdown() {
            guestAccessor.shutdown();
        }

        public boolean isShutdown() {
            return guestAccessor.isShutdown();
        }

        public boolean isTerminated() {
            return guestAccessor.isTerminated();
        }

        public boolean awaitTermination( long timeout, TimeUnit unit ) throws InterruptedException {
            // The guest side takes milliseconds. TimeUnit.convert truncates and saturates: 2
            // SECONDS becomes 2000, 500 MICROSECONDS becomes 0, and a very large DAYS value clamps
            // to Long.MAX_VALUE.
            return guestAccessor.awaitTermination(
                    TimeUnit.MILLISECONDS.convert( timeout, unit ) );
        }

        // remaining methods should not be called

        public List shutdownNow() {
            VMLog.__assert( false, "should not be called" );
            return null;
        }

        public Future submit( Callable task ) {
            VMLog.__assert( false, "should not be called" );
            return null;
        }

        public Future submit( Runnable task, Object result ) {
            VMLog.__assert( false, "should not be called" );
            return null;
        }

        public Future submit( Runnable task ) {
            VMLog.__assert( false, "should not be called" );
            return null;
        }

        public List invokeAll( Collection tasks ) throws InterruptedException {
            VMLog.__assert( false, "should not be called" );
            return null;
        }

        public List invokeAll( Collection tasks, long timeout, TimeUnit unit )
                throws InterruptedException {
            VMLog.__assert( false, "should not be called" );
            return null;
        }

        public Object invokeAny( Collection tasks ) throws InterruptedException,
                ExecutionException {
            VMLog.__assert( false, "should not be called" );
            return null;
        }

        public Object invokeAny( Collection tasks, long timeout, TimeUnit unit )
                throws InterruptedException, ExecutionException, TimeoutException {
            VMLog.__assert( false, "should not be called" );
            return null;
        }
    }

    /**
     * Wraps a CompletionHandler instance provided by the guest in a host CompletionHandler that is
     * later passed to Host AsynchronousSocketChannelBackend operation methods.
     * 
     * The user's instance of CompletionHandler is stored in guestAccessor.
     * 
     * @param guestAccessor the guest CompletionHandler instance.
     * @return a GuestCompletionHandler instance wrapping the provided CompletionHandler instance.
     */
    public static GuestCompletionHandler getGuestCompletionHandler(
            CompletionHandlerGuestAccessor guestAccessor ) {
        if ( guestAccessor == null ) {
            return null;
        } else {
            return new GuestCompletionHandler( guestAccessor );
        }
    }

    /**
     * Wraps a CompletionHandler instance provided by the guest in a host CompletionHandler that is
     * later passed to Host AsynchronousSocketChannelBackend operation methods.
     * 
     * The user's instance of CompletionHandler is stored in guestAccessor.
     * 
     * @param guestAccessor the guest CompletionHandler instance.
     * @param savedAsyncState the saved async state, see getTypeForGuest().
     * @return a GuestCompletionHandler instance wrapping the provided CompletionHandler instance.
     */
    public static GuestCompletionHandler getGuestCompletionHandler(
            CompletionHandlerGuestAccessor guestAccessor, Object[] savedAsyncState ) {
        if ( guestAccessor == null ) {
            return null;
        } else {
            return new GuestCompletionHandler( guestAccessor, savedAsyncState );
        }
    }

    /**
     * Class representing a guest CompletionHandler.
     * 
     * The user's instance of CompletionHandler is stored in guestAccessor.
     */
    @Inaccessible
    public final static class GuestCompletionHandler implements CompletionHandler {
        // the guest CompletionHandler instance
        private CompletionHandlerGuestAccessor guestAccessor;

        // the async state instance saved for use in getTypeForGuest().
        private Object[] savedAsyncState;

        // constructor without saved async state
        private GuestCompletionHandler( CompletionHandlerGuestAccessor guestAccessor ) {
            // A null savedAsyncState is handed on to getTypeForGuest. Only completed results are
            // converted; failures and attachments reach the guest unchanged.
            this( guestAccessor, null );
        }

        // constructor with saved async state
        private GuestCompletionHandler( CompletionHandlerGuestAccessor guestAccessor,
                Object[] savedAsyncState ) {
            this.guestAccessor = guestAccessor;
            this.savedAsyncState = savedAsyncState;
        }

        // the guest completed() implementation
        public void completed( Object result, Object attachment ) {
            // Invokes the user's completed() function
            guestAccessor.completed( getTypeForGuest( result, savedAsyncState ), attachment );
        }

        // the guest failed() implementation
        public void failed( Throwable t, Object attachment ) {
            // Invokes the user's failed() function
            guestAccessor.failed( t, attachment );
        }

    }

    /**
     * Returns a HostFuture instance that wraps a given host Future instance.
     * 
     * @param hostFuture the host Future instance to wrap.
     * @return the wrapped Future.
     */
    public static HostFuture getHostFuture( Future hostFuture ) {
        if ( hostFuture == null ) {
            return null;
        } else {
            return new HostFuture( hostFuture );
        }
    }

    /**
     * Returns a HostFuture instance that wraps a given host Future instance.
     * 
     * @param hostFuture the host Future instance to wrap.
     * @param savedAsyncState the saved async state, see getTypeForGuest().
     * @return the wrapped Future.
     */
    public static HostFuture getHostFuture( Future hostFuture, Object[] savedAsyncState ) {
        if ( hostFuture == null ) {
            return null;
        } else {
            return new HostFuture( hostFuture, savedAsyncState );
        }
    }

    /**
     * Class representing a wrapper around a host Future.
     */
    @Inaccessible
    public final static class HostFuture {
        // the host Future instance being wrapped
        private Future hostFuture;

        // the async state instance saved for use in getTypeForGuest().
        private Object[] savedAsyncState;

        // constructor without saved async state
        private HostFuture( Future hostFuture ) {
            // cancel, isCancelled and isDone are forwarded unchanged. Only the results of get are
            // converted for the guest.
            this( hostFuture, null );
        }

        // constructor with saved async state
        private HostFuture( Future hostFuture, Object[] savedAsyncState ) {
            this.hostFuture = hostFuture;
            this.savedAsyncState = savedAsyncState;
        }

        public boolean cancel( boolean mayInterruptIfRunning ) {
            return hostFuture.cancel( mayInterruptIfRunning );
        }

        public boolean isCancelled() {
            return hostFuture.isCancelled();
        }

        public boolean isDone() {
            return hostFuture.isDone();
        }

        public Object get() throws InterruptedException, ExecutionException {
            return getTypeForGuest( hostFuture.get(), savedAsyncState );
        }

        public Object get( long timeout ) throws InterruptedException, ExecutionException,
                TimeoutException {
            // The guest timeout is always read as milliseconds, so 1500 waits one and a half
            // seconds. A host failure or timeout is thrown before any conversion happens.
            return getTypeForGuest( hostFuture.get( timeout, TimeUnit.MILLISECONDS ),
                    savedAsyncState );
        }
    }

    /**
     * Rather than throwing an error if a specific permission is not granted, calls to certain
     * methods return a Future that will throw a specific IOException when it is evaluated.
     */
    @Inaccessible
    public final static class RuleViolationFuture<T> implements Future {
        private String errorMessage;

        RuleViolationFuture( String errorMessage ) {
            this.errorMessage = errorMessage;
        }

        /**
         * This future is complete from the start. cancel always fails, isDone is always true, and
         * every get throws at once.
         */
        public boolean cancel( boolean mayInterruptIfRunning ) {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }

        public T get() throws InterruptedException, ExecutionException {
            // The IOException is wrapped in ExecutionException, like any failed Future result, so
            // getCause() gives the IOException with the message.
            throw new ExecutionException( new IOException( errorMessage ) );
        }

        public T get( long timeout, TimeUnit unit ) throws InterruptedException,
                ExecutionException, TimeoutException {
            // A null unit is rejected as the Future contract requires. The timeout itself is
            // ignored because nothing is awaited.
            if ( unit == null ) {
                throw new NullPointerException();
            }

            return get();
        }

        public boolean isDone() {
            return true;
        }
    }

    /**
     * Returns the local address for the given AsynchronousServerSocketChannel instance.
     * 
     * @param serverChannel the AsynchronousServerSocketChannel instance to obtain the local socket
     *            address for.
     * @return the local address, or null if it could not be obtained.
     */
    static final InetSocketAddress getLocalAddress( AsynchronousServerSocketChannel serverChannel ) {
        // Any IOException, for example from a closed channel, turns into null. checkNetworkRule
        // then sees no address.
        try {
            return (InetSocketAddress) serverChannel.getLocalAddress();
        } catch ( IOException e ) {
            return null;
        }
    }

    /**
     * Checks whether the given security interceptor allows the given socket address. Addresses
     * without an IP address are allowed.
     */
    static final boolean checkNetworkRule( NetworkSecurityInterceptor networkSecurityInterceptor,
            InetSocketAddress socketAddress ) {
        // A null address, such as that of an unbound channel or one whose local address could not
        // be read, is allowed.
        if ( socketAddress != null ) {
            // filters based on the IP address and port of the socket address
            InetAddress inetAddress = socketAddress.getAddress();
            if ( inetAddress != null ) {
                return networkSecurityInterceptor.isAllowed( inetAddress.getHostAddress(),
                        socketAddress.getPort() );
            }
        }
        return true;
    }

    /**
     * PrivilegedAccessor class that simplifies access to inaccessible fields.
     */
    @Inaccessible
    final static class PrivilegedAccessor extends drlvm.unsafe.PrivilegedAccessor {

        private static final FieldAccess HOLDER = new FieldAccess( BuiltInSelfTest.NET, "java/net/InetSocketAddress.holder" );
        private static final FieldAccess HOLDER_HOSTNAME = new FieldAccess( BuiltInSelfTest.NET,
                "java/net/InetSocketAddress$InetSocketAddressHolder.hostname" );

        static String getHolderHostname( InetSocketAddress address ) {
            // holder is an internal field of InetSocketAddress and cannot be reached through its
            // public API.
            return (String) HOLDER_HOSTNAME.getObject( HOLDER.getObject( address ) );
        }

        static InetAddress getHolderAddr( InetSocketAddress address ) {
            return address.getAddress();
        }

        static int getHolderPort( InetSocketAddress address ) {
            return address.getPort();
        }
    }
}
