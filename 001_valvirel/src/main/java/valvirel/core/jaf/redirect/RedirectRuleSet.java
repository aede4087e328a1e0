/*
 * Holds at most one RedirectRule, so lookups, emptiness and equality all reduce to that single
 * field. addRule refuses a second rule, and getRule ignores its argument.
 */
package valvirel.core.jaf.redirect;

import java.util.Collections;
import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.utils.ObjectsUtils;

public class RedirectRuleSet extends RuleSet
{
	/**
	 * Null until addRule succeeds; isEmpty reports exactly that state.
	 */
	private RedirectRule redirectRule;

	@Override
	public Rule getRule(String parameter)
	{
		return redirectRule;
	}
	
	@Override
	public void addRule(Rule r) throws InvalidRuleException
	{
		// Duplicates fail even if the second rule equals the first.
		if(redirectRule != null)
			throw new InvalidRuleException("Only one Redirect rule is allowed");
		
		this.redirectRule = (RedirectRule) r;
	}

	@Override
	public boolean isEmpty()
	{
		return redirectRule == null;
	}

	@Override
	public List<Rule> getAllRules()
	{
		// On an empty set this returns a one-element list holding null, not an empty list.
		return Collections.singletonList((Rule) redirectRule);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(this == o) 
			return true;
		if(!(o instanceof RedirectRuleSet))
	        return false;
	    
		RedirectRuleSet redirectRuleSet = (RedirectRuleSet) o;
		// Two sets are equal when their single rules are equal.
		return ObjectsUtils.equals(redirectRule, redirectRuleSet.redirectRule);
	}

	@Override
	public int hashCode()
	{
		return ObjectsUtils.hash(redirectRule);
	}

	@Override
	public boolean containsRuleType(RuleType type)
	{
		return type == RuleType.REDIRECT_SERVLET;
	}
}
