/*
 * Defines a DNS lookup rule. Its parameter is trimmed and lowercased, and must then be the
 * wildcard "*", the IPv6 loopback label, a valid domain name or a valid IPv4 address, or
 * construction fails with InvalidRuleParameterException. The rule can also emit a CEF event
 * carrying the looked-up host name.
 */
package valvirel.core.jaf.dns;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.BaseRule;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleParameterException;
import valvirel.core.jaf.RuleType;
import valvirel.core.logging.CefEvent;
import valvirel.core.utils.NetworkUtils;

@Inaccessible
public class DNSLookupRule extends BaseRule {

    public final static String DEFAULT_PARAMETER = "*";
    
    /**
     * 253 is the longest a textual domain name can be, so longer parameters are rejected before
     * any format check runs.
     */
    private final static int MAX_ALLOWED_LENGTH = 253;

    public DNSLookupRule(final String parameter, final Action action, final ArmrActionableRule actionableRule) throws InvalidRuleException {
        // Normalizing before validation means " Example.COM " is stored and checked as
        // "example.com", which matches the lowercased keys DNSLookupRuleSet looks up.
        super(RuleType.NETWORK_DNS, parameter.trim().toLowerCase(), action, actionableRule);
        if (!isParameterValid(this.parameter)) {
            throw new InvalidRuleParameterException(this.parameter);
        }
    }

    static boolean isParameterValid(final String parameter) {
        return parameter.length() != 0
          && parameter.length() <= MAX_ALLOWED_LENGTH
          && (parameter.equals(DEFAULT_PARAMETER)
                || parameter.equals(DNSLookupRuleSet.LocalhostLabel.LOCALHOST_IPV6.getLabel())
                || NetworkUtils.isValidDomainName(parameter)
                || NetworkUtils.isValidIPv4Address(parameter));
    }

    void logDNSLookupEvent(final String hostName){
        // When shouldLog is false, no event is built or committed.
        if(!shouldLog) return;
        CefEvent event = makeCefEvent(hostName);
        event.addExtension("hostname", hostName);
        event.commit();
    }

}
