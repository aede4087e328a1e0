/*
 * Decides whether an outbound connection to a host and port may go ahead under one of the
 * network-connection rule types. The factory picks a variant from configuration flags. With the MC
 * flag set, it resolves the MC host to an IP address once, at construction; with the ES flag also
 * set, it resolves the ES host too. Connections to those endpoints are allowed without any rule
 * lookup. Each variant defers to its parent, so the ES check runs first, then the MC check, then
 * the rule lookup in the base variant.
 */
package valvirel.core.jaf.socket;

import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;

import java.net.InetAddress;
import java.net.UnknownHostException;

import valvirel.core.config.Flag;
import valvirel.core.env.Environment;
import valvirel.core.jaf.NetworkRule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

public abstract class NetworkSecurityInterceptor {

    protected final RuleType ruleType;

    public static NetworkSecurityInterceptor forRuleType(RuleType ruleType) {
        if (Flag.getBoolean("com.obnonex.ControllerPresent")) {
            try {
                if (Flag.getBoolean("com.obnonex.ElasticsearchPresent")) {
                    return new NetworkSecurityInterceptorWithMCAndES(
                            ruleType,
                            Flag.getValue("com.obnonex.ControllerHost"),
                            Flag.getIntOrZero("com.obnonex.ControllerPort"),
                            Flag.getValue("com.obnonex.ElasticsearchHost"),
                            Flag.getIntOrZero("com.obnonex.ElasticsearchPort")
                    );
                } else {
                    return new NetworkSecurityInterceptorWithMC(
                            ruleType,
                            Flag.getValue("com.obnonex.ControllerHost"),
                            Flag.getIntOrZero("com.obnonex.ControllerPort")
                    );
                }
            } catch (UnknownHostException e) {
                // A resolution failure in either constructor lands here. Control then falls
                // through, so the caller still gets a rule-only interceptor instead of an
                // exception.
                VMLog.error(LogCategory.NETWORK, "Invalid MC configuration", e);
            }
        }
        return new NetworkSecurityInterceptorWithoutMC(ruleType);
    }


    /**
     * Private, so only the nested variants can be built. A rule type outside
     * NETWORK_CONNECTION_RULE_TYPES throws IllegalArgumentException, which forRuleType does not
     * catch.
     */
    private NetworkSecurityInterceptor(RuleType ruleType) {
        if (!RuleType.NETWORK_CONNECTION_RULE_TYPES.contains(ruleType)) {
            throw new IllegalArgumentException("should be one of NETWORK connectivity rule types, but is: " + ruleType);
        }

        this.ruleType = ruleType;
    }

    public abstract boolean isAllowed(String host, int port);

    private static class NetworkSecurityInterceptorWithoutMC extends NetworkSecurityInterceptor {
        public NetworkSecurityInterceptorWithoutMC(RuleType ruleType) {
            super(ruleType);
        }

        @Override
        public boolean isAllowed(String hostAddress, int port) {
            // Until the environment has booted, every connection is permitted without consulting
            // any rule.
            if (!Environment.getEnvironment().isBooted()) {
                return true;
            }
            String hostPort = hostAddress + ":" + port;
            NetworkRule rule = (NetworkRule)RuleSet.getRule(ruleType, hostPort);
            if (rule == null) {
                return true;
            }
            // Only connections matched by a rule are logged, and that rule's allow flag becomes
            // the answer.
            rule.logConnectionEvent(hostPort, hostAddress, port);
            return rule.isAllowed();
        }
    }

    private static class NetworkSecurityInterceptorWithMC extends NetworkSecurityInterceptorWithoutMC {
        private final String controllerIpAddress;
        private final int controllerPort;

        public NetworkSecurityInterceptorWithMC(RuleType ruleType, String controllerHost, int controllerPort) throws UnknownHostException {
            super(ruleType);
            this.controllerIpAddress = resolveIpAddressFromHost(controllerHost);
            this.controllerPort = controllerPort;
        }

        @Override
        public boolean isAllowed(String hostAddress, int port) {
            // hostAddress is compared as text with the resolved IP string. A caller passing a
            // hostname instead of an IP will not match here and falls through to the rule lookup.
            if (controllerPort == port && controllerIpAddress.equals(hostAddress)) {
                return true;
            }
            return super.isAllowed(hostAddress, port);
        }
    }

    private static class NetworkSecurityInterceptorWithMCAndES extends NetworkSecurityInterceptorWithMC {
        private final String elasticsearchIpAddress;
        private final int elasticsearchPort;

        public NetworkSecurityInterceptorWithMCAndES(
                RuleType ruleType,
                String controllerHost,
                int controllerPort,
                String elasticsearchHost,
                int elasticsearchPort
        ) throws UnknownHostException {
            super(ruleType, controllerHost, controllerPort);
            this.elasticsearchIpAddress = resolveIpAddressFromHost(elasticsearchHost);
            this.elasticsearchPort = elasticsearchPort;
        }

        @Override
        public boolean isAllowed(String hostAddress, int port) {
            if (elasticsearchPort == port && elasticsearchIpAddress.equals(hostAddress)) {
                return true;
            }
            return super.isAllowed(hostAddress, port);
        }

    }

    /**
     * Runs only from the constructors. The textual IP it returns is what isAllowed later compares
     * against.
     */
    private static String resolveIpAddressFromHost(String host) throws UnknownHostException {
        return InetAddress.getByName(host).getHostAddress();
    }
}
