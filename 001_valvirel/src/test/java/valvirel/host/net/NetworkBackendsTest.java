/*
 * Checks that the socket, channel, datagram and asynchronous network backends enforce socket rules
 * loaded through TestRules. Connect rules match by address and port, while a bind or listen rule
 * on a wildcard address covers every local address of its port. An accept rule drops a refused
 * peer and serves the next one. The helpers peers and freePort connect clients from distinct
 * loopback addresses and find unused ports.
 */
package valvirel.host.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketOptions;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

import valvirel.core.TestRules;
import valvirel.host.nio.channels.AsynchronousChannelGroupBackend;
import valvirel.host.nio.channels.AsynchronousSocketChannelBackend;
import valvirel.host.nio.channels.ServerSocketChannelBackend;
import valvirel.host.nio.channels.SocketChannelBackend;

class NetworkBackendsTest {

    /**
     * The loopback address in the struct form the backends take.
     */
    private static final InetAddressStruct LOOPBACK = InetAddressBackend.toStruct(InetAddress.getLoopbackAddress());

    @Test
    void connectIsRefusedByPortAndAllowedElsewhere() throws Exception {
        // Both ports are listening, so a refused connect comes from the rule and not from a closed
        // port.
        try (ServerSocket open = new ServerSocket(0); ServerSocket closed = new ServerSocket(0)) {
            TestRules.load("socket(\"NoConnect\") { connect(\"127.0.0.1:" + closed.getLocalPort() + "\") protect() }");
            // Connecting to the other port succeeds; 2000 is the timeout.
            new SocketBackend(new Socket()).connect(LOOPBACK, null, open.getLocalPort(), 2000);
            long before = TestRules.events("NoConnect");
            // Four APIs refuse the same port, each adding one NoConnect event; the datagram
            // backend signals it with IllegalArgumentException rather than IOException.
            assertThrows(IOException.class, () -> new SocketBackend(new Socket()).connect(LOOPBACK, null, closed.getLocalPort(), 2000));
            assertThrows(IOException.class, () -> SocketChannelBackend.openSocketChannel().connect(LOOPBACK, closed.getLocalPort()));
            assertThrows(IllegalArgumentException.class, () -> DatagramSocketBackend.attachToPrime(null, false).connect(LOOPBACK, closed.getLocalPort()));
            InetSocketAddressStruct target = new InetSocketAddressStruct();
            target.setAddress(LOOPBACK);
            target.setPort(closed.getLocalPort());
            // The asynchronous connect reports the refusal through its future, wrapped in
            // ExecutionException, with a plain IOException as the cause.
            ExecutionException e = assertThrows(ExecutionException.class, () -> AsynchronousSocketChannelBackend
                    .openSocketChannel(new AsynchronousChannelGroupBackend(null)).connect(target).get());
            assertEquals(IOException.class, e.getCause().getClass());
            assertEquals(before + 4, TestRules.events("NoConnect"));
        }
    }

    @Test
    void bindAndListenAreRefusedOnAnyAddressOfThePort() throws Exception {
        // Two distinct ports: one for the IPv4 bind and listen rules, one for the IPv6 rule.
        int port = freePort(), v6Port = freePort();
        TestRules.load("socket(\"NoBind\") { bind(\"*:" + port + "\") protect() }\n"
                + "socket(\"NoListen\") { listen(\"*:" + port + "\") protect() }\n"
                + "socket(\"NoV6\") { bind(\"[::1]:" + v6Port + "\") protect() }");
        // Binding a client socket, constructing a server socket and binding a server channel on
        // the port all fail with BindException.
        assertThrows(BindException.class, () -> new SocketBackend(new Socket()).bind(LOOPBACK, port));
        assertThrows(BindException.class, () -> new ServerSocketBackend(InetAddress.getLoopbackAddress(), port, 50));
        assertThrows(BindException.class, () -> ServerSocketChannelBackend.openServerSocketChannel().bind(LOOPBACK, port, 50));
        // Port 0 matches no rule, so an ephemeral bind is allowed.
        new SocketBackend(new Socket()).bind(LOOPBACK, 0);
        // the rule's short IPv6 form matches the full form the backends compare
        InetAddressStruct v6 = InetAddressBackend.toStruct(InetAddress.getByName("::1"));
        assertThrows(BindException.class, () -> new SocketBackend(new Socket()).bind(v6, v6Port));
    }

    @Test
    void aRefusedPeerIsDroppedAndTheNextOnesServed() throws Exception {
        // Refuses only peers connecting from 127.0.0.2.
        TestRules.load("socket(\"NoPeer2\") { accept(\"127.0.0.2:*\") protect() }");
        // A null address binds the server to every local address.
        ServerSocketBackend server = new ServerSocketBackend(null, freePort(), 50);
        // The 5-second timeout keeps accept from hanging if a peer never arrives.
        server.setOption(SocketOptions.SO_TIMEOUT, 5000);
        // Peers connect in the order .2, .1, .3; .2 is dropped, so the two accepts return .1 and
        // then .3.
        peers(server.getLocalPort(), "127.0.0.2", "127.0.0.1", "127.0.0.3");
        assertEquals("/127.0.0.1", server.accept(null).getSocket().getInetAddress().toString());
        assertEquals("/127.0.0.3", server.accept(null).getSocket().getInetAddress().toString());
        server.close();
        // a backend that wraps an existing server socket accepts the same way
        ServerSocketBackend wrapped = new ServerSocketBackend(new ServerSocket(0)) { };
        wrapped.setOption(SocketOptions.SO_TIMEOUT, 5000);
        peers(wrapped.getLocalPort(), "127.0.0.2", "127.0.0.1");
        assertEquals("/127.0.0.1", wrapped.accept(null).getSocket().getInetAddress().toString());
        wrapped.close();

        ServerSocketChannelBackend channel = ServerSocketChannelBackend.openServerSocketChannel();
        channel.bind(InetAddressBackend.toStruct(InetAddress.getByName("0.0.0.0")), freePort(), 50);
        // No peer has connected yet, so a 10 ms poll returns 0.
        assertEquals(0, channel.poll(10));
        peers(channel.getLocalPort(), "127.0.0.2", "127.0.0.4");
        // A nonzero poll shows a connection is waiting; the refused .2 is still dropped on accept,
        // which leaves .4.
        assertTrue(channel.poll(5000) != 0);
        assertEquals("/127.0.0.4", channel.accept().getChannel().socket().getInetAddress().toString());
        channel.close();
    }

    // Each peer connects in turn from its own loopback address.
    static void peers(int port, String... addresses) {
        Thread t = new Thread(() -> {
            for (String address : addresses) {
                try {
                    Socket peer = new Socket();
                    // Binding first fixes the source address the server sees; this needs every
                    // 127.x address to be local, as it is on Linux.
                    peer.bind(new InetSocketAddress(address, 0));
                    peer.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                    // Spaces the connects apart so they reach the server in the order given.
                    Thread.sleep(100);
                } catch (Exception e) {
                    // A failure ends only this thread; the test then sees an accept timeout or an
                    // unexpected peer.
                    throw new IllegalStateException(e);
                }
            }
        });
        // A daemon thread never keeps the JVM alive if a connect hangs.
        t.setDaemon(true);
        t.start();
    }

    static int freePort() throws IOException {
        // The socket on port 0 is closed on return, so the port was free a moment ago but could be
        // taken before the caller binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
