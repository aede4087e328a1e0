/*
 * Creates a NETWORK_BIND rule; the constructor only fixes the type and passes every argument
 * unchanged to NetworkRule.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public class NetworkBindRule extends NetworkRule
{
	public NetworkBindRule(String parameter, Action action, Rule parent, ArmrActionableRule armrActionableRule)
	throws InvalidRuleException
	{
		super(RuleType.NETWORK_BIND, parameter, action, parent, armrActionableRule);
	}
}
