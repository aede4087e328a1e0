/*
 * A lazily created singleton that reads the NETWORK_TLSUPGRADE rules once, at construction, to fix
 * whether TLS upgrade is on. That flag reflects only the all-ports rule through shouldUpgradeTLS
 * and is not recomputed later. logSecurityEvent, by contrast, fetches the rule set again on every
 * call.
 */
package valvirel.host.jaf.tlsupgrade;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

@Inaccessible
public class TLSUpgradeBackend {

    /**
     * Synchronized so that concurrent first calls create just one instance.
     */
    public static synchronized TLSUpgradeBackend getInstance() {
        if (backend == null) {
            backend = new TLSUpgradeBackend();
        }
        return backend;
    }

    private static TLSUpgradeBackend backend;
    private final boolean isTLSUpgradeEnabled;

    private TLSUpgradeBackend() {
        TLSUpgradeRuleSet ruleSet = getRuleSet();
        // An empty rule set leaves TLS upgrade disabled.
        if (ruleSet.isEmpty()) {
            isTLSUpgradeEnabled = false;
        } else {
            isTLSUpgradeEnabled = ruleSet.shouldUpgradeTLS();
        }
    }

    public TLSUpgradeRuleSet getRuleSet() {
        return (TLSUpgradeRuleSet) RuleSet.getRuleSet(RuleType.NETWORK_TLSUPGRADE);
    }

    public void logSecurityEvent(int localPort, String supportedProtocols) {
        TLSUpgradeRuleSet ruleSet = getInstance().getRuleSet();
        if (ruleSet.isEmpty()) return;
        // Falls back to the port-0 rule; when neither rule exists the result is null and nothing
        // is logged.
        TLSUpgradeRule rule = ruleSet.getRuleForPortOrAllPorts(localPort);
        if (rule != null) {
            rule.logEvent(localPort, supportedProtocols);
        }
    }

    public static boolean isTLSUpgrade() {
        return getInstance().isTLSUpgradeEnabled;
    }
}
