// Stand-in for java.net.Socket as the recompiler rewrites it in agent mode: before connecting or
// binding it asks the socket hooks (NetworkTrampoline), which refuse what the socket rules deny.
package guest;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import valvirel.core.trampolines.NetworkTrampoline;

public final class AgentOps {

    /** agentConnect host port */
    public static void agentConnect(String[] args) throws IOException {
        InetAddress address = InetAddress.getByName(args[0]);
        int port = Integer.parseInt(args[1]);
        // A refusal throws a plain IOException here. java.net.Socket reports a refused connection
        // as its subclass ConnectException, which a catch of ConnectException would expect.
        if (!NetworkTrampoline.connect(address, port)) {
            throw new IOException("Connection refused");
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port));
            System.out.println("connected to " + socket.getRemoteSocketAddress());
        }
    }

    /** agentBind host port */
    public static void agentBind(String[] args) throws IOException {
        InetAddress address = InetAddress.getByName(args[0]);
        int port = Integer.parseInt(args[1]);
        if (!NetworkTrampoline.bind(address, port)) {
            throw new BindException("Address already in use");
        }
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress(address, port));
            System.out.println("bound to " + socket.getLocalSocketAddress());
        }
    }
}
