/*
 * Builds a rule of type FILE_NATIVE by passing its parameter, action, parent and actionable rule
 * unchanged to the FileRule constructor.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

/**
 * A FILE_NATIVE rule: a native library path with an optional MD5 sum.
 */
@Inaccessible
public class NativeRule extends FileRule
{
	public NativeRule(String parameter, Action action, Rule parent, ArmrActionableRule armrActionableRule)
	throws InvalidRuleException
	{
		super(RuleType.FILE_NATIVE, parameter, action, parent, armrActionableRule);
	}
}
