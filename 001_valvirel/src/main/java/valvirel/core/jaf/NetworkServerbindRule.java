/*
 * Creates a NETWORK_SERVERBIND rule; the constructor only fixes the type and passes every argument
 * unchanged to NetworkRule.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public class NetworkServerbindRule extends NetworkRule
{
	public NetworkServerbindRule(String parameter, Action action, Rule parent, ArmrActionableRule armrActionableRule)
	throws InvalidRuleException
	{
		super(RuleType.NETWORK_SERVERBIND, parameter, action, parent, armrActionableRule);
	}
}
