/*
 * A NETWORK_TLSUPGRADE rule that parses its source port from the parameter at construction, so the
 * rule set can key rules by port. logEvent writes a CEF event only when the inherited shouldLog
 * flag is set.
 */
package valvirel.host.jaf.tlsupgrade;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.BaseRule;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.parser.TLSUpgradeParser;
import valvirel.core.logging.CefEvent;

@Inaccessible
public class TLSUpgradeRule extends BaseRule {

    /**
     * Used by the rule set as its map key, where 0 stands for all ports.
     */
    private final Integer localPort;

    public TLSUpgradeRule(String parameter, Action action, ArmrActionableRule armrActionableRule) throws InvalidRuleException {
        super(RuleType.NETWORK_TLSUPGRADE, parameter, action, armrActionableRule);
        String sourcePortValueFromParameter = TLSUpgradeParser.getSourcePortValueFromParameter(parameter);
        localPort = TLSUpgradeParser.getSourcePortNumber(sourcePortValueFromParameter);
    }

    Integer getLocalPortNumber(){
        return localPort;
    }

    void logEvent(int localPort, String supportedProtocolsFingerprint) {
        if (!shouldLog) return;
        // The message is the rule's configured port, while the localPort extension is the socket's
        // port. The two differ when this rule is the all-ports fallback: a rule for port 0 matched
        // by a socket on 8443 logs message 0 and localPort 8443.
        CefEvent evt = makeCefEvent(getLocalPortNumber().toString());
        evt.addExtension("localPort", Integer.toString(localPort));
        evt.addExtension("supportedProtocols", supportedProtocolsFingerprint);
        evt.commit();
    }
}
