/*
 * Wraps a host AsynchronousSocketChannel for the guest and forwards each call to it. Guest address
 * structs, buffer backends and completion-handler accessors are converted through
 * AsynchronousChannelUtils on the way in, and host results are converted on the way out. Connect
 * and bind first run the target address past one of two class-wide network interceptors. A denied
 * connect does not throw: it surfaces as a failed future or through the handler's failed callback.
 * A denied bind throws a BindException.
 */
package valvirel.host.nio.channels;

import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.concurrent.TimeUnit;

import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.nio.ByteBufferBackend;

/**
 * Proxy for AsynchronousSocketChannel.
 */
@Inaccessible
public final class AsynchronousSocketChannelBackend {

    // pre-allocated objects that avoids repetitive allocation
    private final static NetworkSecurityInterceptor BIND_SECURITY_INTERCEPTOR =
        NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_BIND);
    private final static NetworkSecurityInterceptor CONNECT_SECURITY_INTERCEPTOR =
        NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_CONNECT);

    /**
     * Host channel that every method delegates to; it is fixed at construction and shared by all
     * wrappers built from it.
     */
    private final AsynchronousSocketChannel hostChannel;

    public static AsynchronousSocketChannelBackend openSocketChannel(AsynchronousChannelGroupBackend group) throws IOException {
        // Opens the host channel inside the group's host channel group, so completion handlers for
        // this channel run on that group's threads.
        AsynchronousSocketChannel hostChannel = AsynchronousChannelProvider.provider().openAsynchronousSocketChannel(group.getChannelGroup());
        return new AsynchronousSocketChannelBackend(hostChannel);
    }

    /* package_private */ AsynchronousSocketChannelBackend(AsynchronousSocketChannel hostChannel) {
        this.hostChannel = hostChannel;
    }

    public boolean isOpen() {
        return this.hostChannel.isOpen();
    }

    public void close() throws IOException {
        // Any Throwable from the host close, including unchecked ones, reaches the caller as an
        // IOException; non-IOExceptions are wrapped with the original as cause.
        try {
            this.hostChannel.close();
        } catch (Throwable t) {
            if (! (t instanceof IOException)) {
                t = new IOException(t);
            }
            throw (IOException) t;
        }
    }

    public AsynchronousChannelUtils.HostFuture connect(InetSocketAddressStruct structAddress) {
        InetSocketAddress address = AsynchronousChannelUtils.fromStruct(structAddress);

        // A denied connect returns a RuleViolationFuture carrying the message instead of throwing,
        // so the guest sees the refusal only when it inspects the future.
        if (!AsynchronousChannelUtils.checkNetworkRule(CONNECT_SECURITY_INTERCEPTOR, address)) {
            // return failed Future
            return AsynchronousChannelUtils.getHostFuture(new AsynchronousChannelUtils.RuleViolationFuture("Connection refused due to security violation"));
        }

        return AsynchronousChannelUtils.getHostFuture(this.hostChannel.connect(address));
    }

    public void connect(InetSocketAddressStruct structAddress, Object attachment, CompletionHandlerGuestAccessor guestHandler) {
        InetSocketAddress address = AsynchronousChannelUtils.fromStruct(structAddress);
        AsynchronousChannelUtils.GuestCompletionHandler completionHandler = AsynchronousChannelUtils.getGuestCompletionHandler(guestHandler);

        // In the callback form a denial is delivered to failed() with the caller's attachment, and
        // the host channel is never asked to connect.
        if (!AsynchronousChannelUtils.checkNetworkRule(CONNECT_SECURITY_INTERCEPTOR, address)) {
            completionHandler.failed(new IOException("Connection refused due to security violation"), attachment);
            return;
        }

        this.hostChannel.connect(address, attachment, completionHandler);
    }

    public AsynchronousChannelUtils.HostFuture read(ByteBufferBackend dst) {
        return AsynchronousChannelUtils.getHostFuture(this.hostChannel.read(dst.getByteBuffer()));
    }

    public void read(ByteBufferBackend dst, long timeout, Object attachment, CompletionHandlerGuestAccessor guestHandler) {
        // The guest timeout is always taken as milliseconds.
        this.hostChannel.read(dst.getByteBuffer(), timeout, TimeUnit.MILLISECONDS, attachment, AsynchronousChannelUtils.getGuestCompletionHandler(guestHandler));
    }

    public void read(ByteBufferBackend[] dsts, int offset, int len, long timeout, Object attachment, CompletionHandlerGuestAccessor guestHandler) {
        // offset and len select a sub-range of the converted buffer array, following the host
        // scatter-read contract; for example offset 1 and len 2 fill only the second and third
        // buffers.
        this.hostChannel.read(AsynchronousChannelUtils.getByteBuffers(dsts), offset, len, timeout, TimeUnit.MILLISECONDS, attachment, AsynchronousChannelUtils.getGuestCompletionHandler(guestHandler));
    }

    public AsynchronousChannelUtils.HostFuture write(ByteBufferBackend src) {
        return AsynchronousChannelUtils.getHostFuture(this.hostChannel.write(src.getByteBuffer()));
    }

    public void write(ByteBufferBackend src, long timeout, Object attachment, CompletionHandlerGuestAccessor guestHandler) {
        // As with read, the timeout is in milliseconds and completion is reported through the
        // converted guest handler.
        this.hostChannel.write(src.getByteBuffer(), timeout, TimeUnit.MILLISECONDS, attachment, AsynchronousChannelUtils.getGuestCompletionHandler(guestHandler));
    }

    public void write(ByteBufferBackend[] srcs, int offset, int len, long timeout, Object attachment, CompletionHandlerGuestAccessor guestHandler) {
        this.hostChannel.write(AsynchronousChannelUtils.getByteBuffers(srcs), offset, len, timeout, TimeUnit.MILLISECONDS, attachment, AsynchronousChannelUtils.getGuestCompletionHandler(guestHandler));
    }

    public void bind(InetSocketAddressStruct local) throws IOException {
        // A denied bind is reported with the same BindException text as a real address conflict.
        // The struct is converted once for the check and again for the host call.
        if (!AsynchronousChannelUtils.checkNetworkRule(BIND_SECURITY_INTERCEPTOR, AsynchronousChannelUtils.fromStruct(local))) {
            throw new BindException("Address already in use");
        }
        this.hostChannel.bind(AsynchronousChannelUtils.fromStruct(local));
    }

    public InetSocketAddressStruct getLocalAddress() throws IOException {
        return AsynchronousChannelUtils.toStruct(this.hostChannel.getLocalAddress());
    }

    public void setOption(String name, Object value) throws IOException {
        this.hostChannel.setOption(AsynchronousChannelUtils.getSocketOption(name), value);
    }

    public Object getOption(String name) throws IOException {
        Object val = this.hostChannel.getOption(AsynchronousChannelUtils.getSocketOption(name));

        // NetworkInterface option values have no guest conversion here and come back as null;
        // debug builds also trip an assertion.
        if (val instanceof NetworkInterface) {
            // FIXME: implement
            if (AsynchronousChannelUtils.DEBUG_BUILD) {
                VMLog.__assert(false, "not implemented yet");
            }
            val = null;
        }

        return val;
    }

    public String[] supportedOptions() {
        // Host SocketOption objects are turned into their names for the guest.
        return AsynchronousChannelUtils.getSocketOptions(this.hostChannel.supportedOptions());
    }

    public InetSocketAddressStruct getRemoteAddress() throws IOException {
        return AsynchronousChannelUtils.toStruct(this.hostChannel.getRemoteAddress());
    }

    public void shutdownInput() throws IOException {
        this.hostChannel.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
        this.hostChannel.shutdownOutput();
    }

    @Override
    public String toString() {
        return this.hostChannel.toString();
    }

    // accessor
    public InetSocketAddressStruct getRemoteAddressField() throws IOException {
        // Same result as getRemoteAddress, with the host address cast to InetSocketAddress before
        // conversion.
        return AsynchronousChannelUtils.toStruct((InetSocketAddress) this.hostChannel.getRemoteAddress());
    }

}
