/*
 * A NETWORK_TCPTOSSL rule whose only added behavior is writing a CEF event once a server socket is
 * secured under it. logEvent returns early unless the inherited shouldLog flag is set, then adds
 * host name and port as extensions and commits.
 */
package valvirel.host.jaf.tcptossl;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.BaseRule;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.RuleType;
import valvirel.core.logging.CefEvent;

@Inaccessible
public class TCPtoSSLRule extends BaseRule {

    public TCPtoSSLRule(String parameter, Action action, ArmrActionableRule armrActionableRule) throws InvalidRuleException {
        super(RuleType.NETWORK_TCPTOSSL, parameter, action, armrActionableRule);
    }


    void logEvent(int localPort, String hostname) {
        if (!shouldLog) return;
        CefEvent evt = makeCefEvent("server socket is now secured");
        evt.addExtension("localName", hostname);
        evt.addExtension("localPort", Integer.toString(localPort));
        evt.commit();
    }
}
