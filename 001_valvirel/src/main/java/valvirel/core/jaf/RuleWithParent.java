package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

/**
 * A rule that may belong to another rule; the parent is null for a rule of its own.
 */
@Inaccessible
public abstract class RuleWithParent extends BaseRule
{
	private final Rule parent;


	protected RuleWithParent(RuleType type, String parameter, Action action, Rule parent,
			ArmrActionableRule armrActionableRule) throws InvalidRuleException
	{
		super(type, parameter, action, armrActionableRule);
		this.parent = parent;
	}


	public Rule getParent()
	{
		return parent;
	}
}
