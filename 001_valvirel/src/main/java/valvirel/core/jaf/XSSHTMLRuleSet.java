/*
 * Indexes XSS HTML rules by the single path value of their parameter, allowing at most one rule
 * per value. A second rule with the same value throws. Lookups match that key exactly. Equality
 * and hash code follow the map contents.
 */
package valvirel.core.jaf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XSSHTMLRuleSet extends RuleSet {

    private final HashMap<String, XSSHTMLRule> rules = new HashMap<String, XSSHTMLRule>();

    @Override
    public Rule getRule(String parameter) {
        // The key is the parsed single value, not the full parameter, so callers must pass a value
        // such as "/app/page" or "*". Nothing here falls back to the "*" rule.
        return rules.get(parameter);
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleException {
        // The key is parsed from the parameter again, so two rules sharing a path but differing in
        // config map or sources collide.
        String singleValueParameter = getSingleValueParameter(rule.getParameter());
        if(rules.containsKey(singleValueParameter)) {
            throw new InvalidRuleException("Only one XSS rule is allowed with the parameter: " + singleValueParameter);
        }
        rules.put(singleValueParameter, (XSSHTMLRule) rule);
    }

    @Override
    public boolean isEmpty() {
        return rules.isEmpty();
    }

    @Override
    public List<Rule> getAllRules() {
        // Returns a new list, so callers may change it without touching the set; its order follows
        // HashMap iteration.
        return new ArrayList<Rule>(this.rules.values());
    }

    private String getSingleValueParameter(String parameter) {
        return new TaintedRuleParameterParser(parameter).getValue(ParameterType.SINGLE_VALUE);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof XSSHTMLRuleSet)) {
            return false;
        }

        final XSSHTMLRuleSet other = (XSSHTMLRuleSet) obj;
        return rules.equals(other.rules);
    }

    @Override
    public int hashCode() {
        return rules.hashCode();
    }

    @Override
    public boolean containsRuleType(RuleType ruleType) {
        return ruleType == RuleType.XSS_HTML;
    }
}
