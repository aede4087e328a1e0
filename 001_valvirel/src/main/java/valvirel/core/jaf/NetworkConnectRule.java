/*
 * Creates a NETWORK_CONNECT rule; the constructor only fixes the type and passes every argument
 * unchanged to NetworkRule.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public class NetworkConnectRule extends NetworkRule
{
	public NetworkConnectRule(String parameter, Action action, Rule parent, ArmrActionableRule armrActionableRule)
	throws InvalidRuleException
	{
		super(RuleType.NETWORK_CONNECT, parameter, action, parent, armrActionableRule);
	}
}
