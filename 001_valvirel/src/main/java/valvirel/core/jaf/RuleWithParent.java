/*
 * Shared constructor of the file and network rules, passing type, parameter, action and actionable
 * rule up to BaseRule.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

/**
 * Base of the file and network rules, which are made with a parent rule (null for a rule of its
 * own).
 */
@Inaccessible
public abstract class RuleWithParent extends BaseRule
{
	protected RuleWithParent(RuleType type, String parameter, Action action, Rule parent,
			ArmrActionableRule armrActionableRule) throws InvalidRuleException
	{
		super(type, parameter, action, armrActionableRule);
	}
}
