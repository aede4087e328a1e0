/*
 * Creates a NETWORK_ACCEPT rule; the constructor only fixes the type and passes every argument
 * unchanged to NetworkRule.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public class NetworkAcceptRule extends NetworkRule
{
	public NetworkAcceptRule(String parameter, Action action, Rule parent, ArmrActionableRule armrActionableRule)
	throws InvalidRuleException
	{
		super(RuleType.NETWORK_ACCEPT, parameter, action, parent, armrActionableRule);
	}
}
