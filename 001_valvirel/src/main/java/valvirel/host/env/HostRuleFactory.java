/*
 * Extends the secure-agent rule factory so that the TCP-to-SSL and TLS-upgrade network rule types
 * get host-specific rule and rule-set classes. Every other type, and every other category, falls
 * through to the superclass implementation.
 */
package valvirel.host.env;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.agent.secure.SecureAgentRuleFactory;
import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.host.jaf.tcptossl.TCPtoSSLRule;
import valvirel.host.jaf.tcptossl.TCPtoSSLRuleSet;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeRule;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeRuleSet;

@Inaccessible
public final class HostRuleFactory
    extends SecureAgentRuleFactory
{
    //
    // Methods
    //

    protected RuleSet createRuleSetImpl(RuleType ruleType)
    {
        // There is no default case, so any unmatched type leaves the switch and reaches the
        // superclass call.
        switch (ruleType)
        {
            case NETWORK_TCPTOSSL:
                return new TCPtoSSLRuleSet();

            case NETWORK_TLSUPGRADE:
                return new TLSUpgradeRuleSet();
        }

        return super.createRuleSetImpl(ruleType);
    }

    protected Rule createRuleImpl(RuleType ruleType,
                                  String id,
                                  Action action,
                                  Rule parent,
                                  ArmrActionableRule actionableRule)
        throws InvalidRuleException
    {
        // A NETWORK type that is neither of the two inner cases breaks out to the superclass. The
        // two host rules are built without the parent argument.
        switch (ruleType.getCategory())
        {
            case NETWORK:
            {
                switch (ruleType)
                {
                    case NETWORK_TCPTOSSL:
                        return new TCPtoSSLRule(id, action, actionableRule);

                    case NETWORK_TLSUPGRADE:
                        return new TLSUpgradeRule(id, action, actionableRule);
                }
            }

            break;

        } // switch.

        return super.createRuleImpl(ruleType, id, action, parent, actionableRule);
    }

} // class HostRuleFactory
