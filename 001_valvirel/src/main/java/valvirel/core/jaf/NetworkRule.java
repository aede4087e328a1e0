/*
 * Shared base of the four socket rule types, which differ only in the RuleType they pass up.
 * logConnectionEvent adds the resolved address and the port to the rule's event before committing
 * it.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.logging.CefEvent;

/**
 * A socket rule whose parameter is "host:port", either part possibly "*".
 */
@Inaccessible
public abstract class NetworkRule extends RuleWithParent
{
	protected NetworkRule(RuleType type, String parameter, Action action, Rule parent,
			ArmrActionableRule armrActionableRule) throws InvalidRuleException
	{
		super(type, parameter, action, parent, armrActionableRule);
	}


	public void logConnectionEvent(String hostPort, String ip, int port)
	{
		// When shouldLog is false the method returns before any event is built, so nothing is
		// committed.
		if (!shouldLog)
		{
			return;
		}
		CefEvent event = makeCefEvent(hostPort);
		event.addExtension("ipAddress", ip);
		event.addExtension("port", Integer.toString(port));
		event.commit();
	}
}
