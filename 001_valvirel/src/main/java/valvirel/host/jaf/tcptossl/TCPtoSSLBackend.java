/*
 * Builds server socket backends and decides from the single NETWORK_TCPTOSSL rule set whether each
 * one is upgraded. The public entry converts the address struct to an InetAddress, then the
 * package-level overload fetches the rule set, creates the backend with the upgrade flag and logs
 * the event. Logging runs only after the backend exists, so the event can report the port and host
 * name of the created socket. Rule lookup and backend creation are separate methods, so each can
 * be replaced on its own.
 */
package valvirel.host.jaf.tcptossl;

import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;

import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.ServerSocketBackend;
import valvirel.host.net.ServerSocketBackendFactory;

@Inaccessible
public class TCPtoSSLBackend {

    public ServerSocketBackend getServerSocketBackend(InetAddressStruct inetAddressStruct, int localPort, int backLog) throws IOException {
        return getServerSocketBackend(InetAddressBackend.fromStruct(inetAddressStruct), localPort, backLog);
    }

    ServerSocketBackend getServerSocketBackend(InetAddress inetAddress, int localPort, int backLog) throws IOException {
        TCPtoSSLRuleSet ruleSet = getRuleSet();
        ServerSocketBackend result = createServerSocketBackend(inetAddress, localPort, backLog, ruleSet.shouldUpgrade());
        logSecurityEvent(ruleSet, result);
        return result;
    }

    TCPtoSSLRuleSet getRuleSet() {
        return (TCPtoSSLRuleSet) RuleSet.getRuleSet(RuleType.NETWORK_TCPTOSSL);
    }

    ServerSocketBackend createServerSocketBackend(InetAddress inetAddress, int localPort, int backLog, boolean shouldUpgrade) throws IOException {
        return ServerSocketBackendFactory.createServerSocketBackend(inetAddress, localPort, backLog, shouldUpgrade);
    }

    private void logSecurityEvent(TCPtoSSLRuleSet ruleSet, ServerSocketBackend result) {
        // With no rule configured, getRule would return null, so there is nothing to log.
        if (ruleSet.isEmpty()) return;
        TCPtoSSLRule rule = ruleSet.getRule();
        // The port and host name come from the created backend, not from the localPort and address
        // arguments.
        rule.logEvent(result.getLocalPort(), result.getInetAddress().getHostname());
    }
}
