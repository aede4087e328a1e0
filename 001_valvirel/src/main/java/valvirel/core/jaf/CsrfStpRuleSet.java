/*
 * Holds at most one CSRF_STP rule; lookups ignore the parameter and return that rule, or null when
 * none was added.
 */
package valvirel.core.jaf;

import java.util.Collections;
import java.util.List;

import valvirel.core.utils.ObjectsUtils;

public class CsrfStpRuleSet extends RuleSet
{
	private CsrfStpRule csrfStpRule;

	@Override
	protected Rule getRule(String parameter)
	{
		return csrfStpRule;
	}


	@Override
	public void addRule(Rule compiledRule) throws InvalidRuleException
	{
		// A second rule is rejected even when it equals the first.
		if (csrfStpRule != null)
		{
			throw new InvalidRuleException("Only one, non-config, CSRF rule is allowed");
		}

		// The cast assumes only CsrfStpRule instances are passed; any other rule type throws
		// ClassCastException here.
		this.csrfStpRule = (CsrfStpRule)compiledRule;
	}


	@Override
	public boolean isEmpty()
	{
		return csrfStpRule == null;
	}


	@Override
	public List<Rule> getAllRules()
	{
		return Collections.<Rule>singletonList(csrfStpRule);
	}


	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		if (!(o instanceof CsrfStpRuleSet))
		{
			return false;
		}

		CsrfStpRuleSet rhs = (CsrfStpRuleSet)o;
		return ObjectsUtils.equals(csrfStpRule, rhs.csrfStpRule);
	}


	@Override
	public int hashCode()
	{
		return ObjectsUtils.hash(csrfStpRule);
	}


	@Override
	public boolean containsRuleType(RuleType type)
	{
		return type == RuleType.CSRF_STP;
	}
}
