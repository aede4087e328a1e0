// Stand-in for the guest JDK's java.net sockets, java.nio channels, asynchronous channels and
// JSSE as the recompiler rewrites them: each operation makes its socket calls through the agent's
// backends. The peers of the accept operations are outside clients, each connecting from its own
// local address (127.0.0.2 and so on are loopback addresses on Linux).
package guest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketOptions;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import valvirel.host.jaf.tcptossl.TCPtoSSLBackend;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.net.DatagramSocketBackend;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.net.ServerSocketBackend;
import valvirel.host.net.SocketBackend;
import valvirel.host.nio.channels.AsynchronousChannelGroupBackend;
import valvirel.host.nio.channels.AsynchronousServerSocketChannelBackend;
import valvirel.host.nio.channels.AsynchronousSocketChannelBackend;
import valvirel.host.nio.channels.DatagramChannelBackend;
import valvirel.host.nio.channels.ServerSocketChannelBackend;
import valvirel.host.nio.channels.SocketChannelBackend;

/**
 * Each operation parses its string arguments, makes one backend call, prints the resulting address
 * and closes what it opened before it returns, unlike the JDK calls named, which hand the open
 * socket or channel back to their caller; the accept operations also start a daemon thread whose
 * peers connect to them.
 */
public final class NetworkOps {

    private static final AsynchronousChannelGroupBackend DEFAULT_GROUP = new AsynchronousChannelGroupBackend(null);

    private NetworkOps() {
    }

    /** connect host port: new Socket(host, port). */
    public static void connect(String[] args) throws IOException {
        SocketBackend socket = new SocketBackend(new Socket());
        socket.connect(address(args[0]), null, port(args[1]), 5000);
        System.out.println("connected to " + socket.getSocket().getRemoteSocketAddress());
        socket.getSocket().close();
    }

    /** bind address port: Socket.bind. */
    public static void bind(String[] args) throws IOException {
        SocketBackend socket = new SocketBackend(new Socket());
        socket.bind(address(args[0]), port(args[1]));
        System.out.println("bound to " + socket.getSocket().getLocalSocketAddress());
        socket.getSocket().close();
    }

    /** listen address port: new ServerSocket(port, 50, address). */
    public static void listen(String[] args) throws IOException {
        ServerSocketBackend server = new ServerSocketBackend(InetAddress.getByName(args[0]), port(args[1]), 50);
        System.out.println("listening on " + server.getServerSocket().getLocalSocketAddress());
        server.close();
    }

    /** accept port count peer...: ServerSocket.accept() count times, the peers connecting in turn. */
    public static void accept(String[] args) throws Exception {
        ServerSocketBackend server = new ServerSocketBackend(null, port(args[0]), 50);
        // A new ServerSocket has an SO_TIMEOUT of zero, so its accept waits without limit; here
        // 5000 is set before any accept.
        server.setOption(SocketOptions.SO_TIMEOUT, 5000);
        peers(server.getLocalPort(), args);
        for (int i = 0; i < Integer.parseInt(args[1]); i++) {
            System.out.println("accepted " + server.accept(null).getSocket().getRemoteSocketAddress());
        }
        server.close();
    }

    /** udpBind address port: DatagramSocket.bind. */
    public static void udpBind(String[] args) throws IOException {
        DatagramSocketBackend socket = DatagramSocketBackend.attachToPrime(null, false);
        socket.bind(address(args[0]), port(args[1]));
        System.out.println("bound to " + socket.getLocalAddress().getHost() + ":" + socket.getLocalPort());
        socket.close();
    }

    /** udpConnect host port: DatagramSocket.connect. */
    public static void udpConnect(String[] args) throws IOException {
        DatagramSocketBackend socket = DatagramSocketBackend.attachToPrime(null, false);
        socket.connect(address(args[0]), port(args[1]));
        System.out.println("connected to " + socket.getConnectedAddress().getHost() + ":" + args[1]);
        socket.close();
    }

    /** channelConnect host port: SocketChannel.connect. */
    public static void channelConnect(String[] args) throws IOException {
        SocketChannelBackend channel = SocketChannelBackend.openSocketChannel();
        channel.connect(address(args[0]), port(args[1]));
        System.out.println("connected to " + channel.getChannel().getRemoteAddress());
        channel.getChannel().close();
    }

    /** channelBind address port: SocketChannel.bind. */
    public static void channelBind(String[] args) throws IOException {
        SocketChannelBackend channel = SocketChannelBackend.openSocketChannel();
        channel.bind(address(args[0]), port(args[1]));
        System.out.println("bound to " + channel.getChannel().getLocalAddress());
        channel.getChannel().close();
    }

    /** channelListen address port: ServerSocketChannel.bind. */
    public static void channelListen(String[] args) throws IOException {
        ServerSocketChannelBackend channel = ServerSocketChannelBackend.openServerSocketChannel();
        channel.bind(address(args[0]), port(args[1]), 50);
        System.out.println("listening on " + channel.getChannel().getLocalAddress());
        channel.getChannel().close();
    }

    /** channelAccept port count peer...: ServerSocketChannel.accept() count times. */
    public static void channelAccept(String[] args) throws IOException {
        ServerSocketChannelBackend channel = ServerSocketChannelBackend.openServerSocketChannel();
        // The wildcard address is always used here, whereas ServerSocketChannel.bind takes the
        // local address from its caller; only the port comes from the arguments.
        channel.bind(address("0.0.0.0"), port(args[0]), 50);
        peers(((InetSocketAddress) channel.getChannel().getLocalAddress()).getPort(), args);
        for (int i = 0; i < Integer.parseInt(args[1]); i++) {
            System.out.println("accepted " + channel.accept().getChannel().getRemoteAddress());
        }
        channel.getChannel().close();
    }

    /** datagramChannelConnect host port: DatagramChannel.connect. */
    public static void datagramChannelConnect(String[] args) throws IOException {
        DatagramChannelBackend channel = DatagramChannelBackend.openDatagramChannel();
        channel.connect(socketAddress(args[0], args[1]));
        System.out.println("connected to " + channel.getRemoteAddress().getHost() + ":" + args[1]);
        channel.close();
    }

    /** datagramChannelBind address port: DatagramChannel.bind. */
    public static void datagramChannelBind(String[] args) throws IOException {
        DatagramChannelBackend channel = DatagramChannelBackend.openDatagramChannel();
        channel.bind(address(args[0]), port(args[1]));
        System.out.println("bound to " + channel.getLocalAddress().getHost() + ":" + channel.getLocalPort());
        channel.close();
    }

    /** asyncConnect host port: AsynchronousSocketChannel.connect(remote).get(). */
    public static void asyncConnect(String[] args) throws Exception {
        AsynchronousSocketChannelBackend channel = AsynchronousSocketChannelBackend.openSocketChannel(DEFAULT_GROUP);
        try {
            channel.connect(socketAddress(args[0], args[1])).get();
            System.out.println("connected to " + channel.getRemoteAddress().getAddress().getHost() + ":" + args[1]);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        } finally {
            channel.close();
        }
    }

    /** asyncBind address port: AsynchronousSocketChannel.bind. */
    public static void asyncBind(String[] args) throws IOException {
        AsynchronousSocketChannelBackend channel = AsynchronousSocketChannelBackend.openSocketChannel(DEFAULT_GROUP);
        channel.bind(socketAddress(args[0], args[1]));
        System.out.println("bound to " + channel.getLocalAddress().getAddress().getHost() + ":" + channel.getLocalAddress().getPort());
        channel.close();
    }

    /** asyncListen address port: AsynchronousServerSocketChannel.bind. */
    public static void asyncListen(String[] args) throws IOException {
        AsynchronousServerSocketChannelBackend channel = AsynchronousServerSocketChannelBackend.openServerSocketChannel(DEFAULT_GROUP);
        channel.bind(socketAddress(args[0], args[1]), 50);
        System.out.println("listening on " + channel.getLocalAddress().getAddress().getHost() + ":" + channel.getLocalAddress().getPort());
        channel.close();
    }

    /** asyncAccept address port count peer...: AsynchronousServerSocketChannel.accept().get() count times. */
    public static void asyncAccept(String[] args) throws Exception {
        AsynchronousServerSocketChannelBackend channel = AsynchronousServerSocketChannelBackend.openServerSocketChannel(DEFAULT_GROUP);
        channel.bind(socketAddress(args[0], args[1]), 50);
        peers(channel.getLocalAddress().getPort(), Arrays.copyOfRange(args, 1, args.length));
        try {
            for (int i = 0; i < Integer.parseInt(args[2]); i++) {
                AsynchronousSocketChannelBackend peer = (AsynchronousSocketChannelBackend) channel.accept().get();
                System.out.println("accepted " + peer.getRemoteAddress().getAddress().getHost());
            }
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        } finally {
            channel.close();
        }
    }

    /** sslServer address port: new ServerSocket(port, 50, address) under the tcptossl rule, then one accept. */
    public static void sslServer(String[] args) throws IOException {
        ServerSocketBackend server = new TCPtoSSLBackend().getServerSocketBackend(address(args[0]), port(args[1]), 50);
        System.out.println("server socket " + server.getServerSocket().getClass().getName());
        peers(server.getLocalPort(), new String[] {null, null, "127.0.0.1"});
        System.out.println("accepted " + server.accept(null).getSocket().getClass().getName());
        server.close();
    }

    /** tlsUpgrade port: whether JSSE upgrades the connections of a local port. */
    public static void tlsUpgrade(String[] args) {
        int port = port(args[0]);
        boolean upgrade = TLSUpgradeBackend.getInstance().getRuleSet().shouldUpgradePort(port);
        if (upgrade) {
            // No connection is opened: the rule is only queried for the port and, where it
            // matches, an event is logged for a connection that does not exist.
            TLSUpgradeBackend.getInstance().logSecurityEvent(port, "stand-in connection on port " + port);
        }
        System.out.println("TLS upgrade enabled " + TLSUpgradeBackend.isTLSUpgrade() + ", port " + port + " upgraded " + upgrade);
    }

    // Connects args[2..] in turn to the local port, each from its own local address.
    private static void peers(int port, String[] args) {
        Thread peers = new Thread(() -> {
            for (int i = 2; i < args.length; i++) {
                try {
                    Socket peer = new Socket();
                    peer.bind(new InetSocketAddress(args[i], 0));
                    peer.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                    Thread.sleep(200);
                } catch (Exception e) {
                    System.out.println("peer " + args[i] + ": " + e);
                }
            }
        });
        peers.setDaemon(true);
        peers.start();
    }

    private static InetAddressStruct address(String host) throws IOException {
        return InetAddressBackend.toStruct(InetAddress.getByName(host));
    }

    private static InetSocketAddressStruct socketAddress(String host, String port) throws IOException {
        InetSocketAddressStruct address = new InetSocketAddressStruct();
        address.setAddress(address(host));
        address.setPort(port(port));
        return address;
    }

    private static int port(String port) {
        return Integer.parseInt(port);
    }
}
