/*
 * Static entry point that looks up a host name in the NETWORK_DNS set currently installed in
 * RuleSet.
 */
package valvirel.core.jaf.dns;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * Decides a host name lookup by the DNS rules in force.
 */
@Inaccessible
public final class DNSLookupBackend {

    private DNSLookupBackend() {
    }

    /**
     * Returns true to let the lookup go ahead. No matching rule means allow. A matching rule logs
     * the event whether it allows or blocks.
     */
    public static boolean isAllowed(final String hostName) {
        // The cast expects the NETWORK_DNS set to hold only DNSLookupRule instances; EMPTY returns
        // null, so with no DNS rules every lookup is allowed.
        final DNSLookupRule rule = (DNSLookupRule)RuleSet.getRule(RuleType.NETWORK_DNS, hostName);
        if (rule == null) {
            return true;
        }
        rule.logDNSLookupEvent(hostName);
        return rule.isAllowed();
    }
}
