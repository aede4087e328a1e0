/*
 * Decides whether a socket connect, accept, bind or server bind may go ahead by handing the
 * address and port to a NetworkSecurityInterceptor for that kind of operation. The four overrides
 * differ only in which of four interceptors they pass to socketEvent. socketEvent turns the
 * address into text and returns the interceptor's yes/no answer to the trampoline caller
 * unchanged.
 */
package valvirel.core.network;

import java.net.InetAddress;

import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.core.trampolines.NetworkTrampoline;

public final class NetworkTrampolineImpl extends NetworkTrampoline {

    /**
     * One interceptor per rule type is created when the class loads and shared by every instance
     * and call.
     */
    private static final NetworkSecurityInterceptor SERVER_BIND_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_SERVERBIND);
    private static final NetworkSecurityInterceptor ACCEPT_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_ACCEPT);
    private static final NetworkSecurityInterceptor BIND_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_BIND);
    private static final NetworkSecurityInterceptor CONNECT_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(RuleType.NETWORK_CONNECT);

    @Override
    protected boolean connectEvent(final InetAddress address, final int port) {
        return this.socketEvent(address, port, CONNECT_SECURITY_INTERCEPTOR);
    }

    @Override
    protected boolean acceptEvent(final InetAddress address, final int port) {
        return this.socketEvent(address, port, ACCEPT_SECURITY_INTERCEPTOR);
    }

    @Override
    protected boolean bindEvent(final InetAddress address, final int port) {
        return this.socketEvent(address, port, BIND_SECURITY_INTERCEPTOR);
    }

    @Override
    protected boolean serverBindEvent(final InetAddress address, final int port) {
        return this.socketEvent(address, port, SERVER_BIND_SECURITY_INTERCEPTOR);
    }

    private boolean socketEvent(final InetAddress address, final int port, final NetworkSecurityInterceptor securityInterceptor) {
        final String ip = (address == null) ? "0.0.0.0" : address.getHostAddress();
        return securityInterceptor.isAllowed(ip, port);
    }
}
