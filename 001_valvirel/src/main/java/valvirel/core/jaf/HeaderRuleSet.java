/*
 * Keeps HEADER_SERVLET rules in insertion order, keyed by lower-cased header name. Lookups
 * therefore ignore case, and getRulesArray returns the headers in the order they were added.
 */
package valvirel.core.jaf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One rule per header name; names compare without regard to case.
 */
public class HeaderRuleSet extends RuleSet {

    private final LinkedHashMap<String, HeaderRule> rules = new LinkedHashMap<String, HeaderRule>();

    @Override
    public Rule getRule(String headerName) {
        // A null name fails on toLowerCase.
        return rules.get(headerName.toLowerCase());
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleException {
        // The cast throws ClassCastException for any rule that is not a HeaderRule.
        final HeaderRule headerRule = (HeaderRule) rule;
        final String key = headerRule.getHeaderName().toLowerCase();
        // e.g. "X-A" after "x-a" is rejected, and the set keeps the first rule.
        if(rules.containsKey(key)) {
            throw new InvalidRuleException("Only one header rule is allowed for the header: " + headerRule.getHeaderName());
        }
        rules.put(key, headerRule);
    }

    public HeaderRule[] getRulesArray() {
        return rules.values().toArray(new HeaderRule[rules.size()]);
    }

    @Override
    public boolean isEmpty() {
        return rules.isEmpty();
    }

    @Override
    public List<Rule> getAllRules() {
        return new ArrayList<Rule>(rules.values());
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares the key-to-rule maps; installRuleSets uses it to keep an unchanged set
        // in force.
        return this == obj || (obj instanceof HeaderRuleSet && rules.equals(((HeaderRuleSet) obj).rules));
    }

    @Override
    public int hashCode() {
        return rules.hashCode();
    }

    @Override
    public boolean containsRuleType(RuleType ruleType) {
        return ruleType == RuleType.HEADER_SERVLET;
    }
}
