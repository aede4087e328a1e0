// Stand-in for the recompiler's hook base for socket events. The rewritten socket classes call its
// static entry points, which ask the implementation made last.
package valvirel.core.trampolines;

import java.net.InetAddress;

public abstract class NetworkTrampoline {

    private static volatile NetworkTrampoline hooks;

    protected NetworkTrampoline() {
        hooks = this;
    }

    /**
     * @return false when the connection must be refused; true with no hooks
     */
    public static boolean connect(InetAddress address, int port) {
        NetworkTrampoline h = hooks;
        return h == null || h.connectEvent(address, port);
    }

    /**
     * @return false when the bind must be refused; true with no hooks
     */
    public static boolean bind(InetAddress address, int port) {
        NetworkTrampoline h = hooks;
        return h == null || h.bindEvent(address, port);
    }

    protected abstract boolean connectEvent(InetAddress address, int port);

    protected abstract boolean acceptEvent(InetAddress address, int port);

    protected abstract boolean bindEvent(InetAddress address, int port);

    protected abstract boolean serverBindEvent(InetAddress address, int port);
}
