/*
 * Exposes the HEADER_SERVLET rule set, fetched from RuleSet anew on each call. Callers can check
 * whether any header rule exists, get all rules as an array, or look one up by header name.
 */
package valvirel.core.jaf.header;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.HeaderRule;
import valvirel.core.jaf.HeaderRuleSet;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

@Inaccessible
public class HeaderBackend {
	
	public boolean isRuleEnabled() {
		return !RuleSet.getRuleSet(RuleType.HEADER_SERVLET).isEmpty();
	}
	
    public HeaderRule[] getRulesArray() {
    	return ((HeaderRuleSet)RuleSet.getRuleSet(RuleType.HEADER_SERVLET)).getRulesArray();
    }
    
    public Rule getRule(String headerName) {
    	return ((HeaderRuleSet)RuleSet.getRuleSet(RuleType.HEADER_SERVLET)).getRule(headerName);
    }
}
