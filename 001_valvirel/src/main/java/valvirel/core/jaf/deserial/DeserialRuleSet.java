/*
 * Stores DESERIAL_HARDEN rules in a HashMap keyed by parameter, so lookups match the exact string
 * and a second rule with the same parameter is rejected.
 */
package valvirel.core.jaf.deserial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * One rule per parameter.
 */
public class DeserialRuleSet extends RuleSet {

    private final HashMap<String, DeserialRule> rules = new HashMap<String, DeserialRule>();

    @Override
    protected Rule getRule(String parameter) {
        return rules.get(parameter);
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleException {
        if(rules.containsKey(rule.getParameter())) {
            throw new InvalidRuleException("Only one marshal rule is allowed with the parameter: " + rule.getParameter());
        }
        // The cast throws ClassCastException for any Rule that is not a DeserialRule, and it runs
        // before put, so the map is then left unchanged.
        rules.put(rule.getParameter(), (DeserialRule) rule);
    }

    @Override
    public boolean isEmpty() {
        return rules.isEmpty();
    }

    @Override
    public List<Rule> getAllRules() {
        // A fresh list in HashMap iteration order, which need not be the order in which rules were
        // added.
        return new ArrayList<Rule>(rules.values());
    }

    @Override
    public boolean equals(Object obj) {
        // Two sets are equal when they hold the same parameter-to-rule mapping, which rests on
        // DeserialRule equality.
        return this == obj || (obj instanceof DeserialRuleSet && rules.equals(((DeserialRuleSet) obj).rules));
    }

    @Override
    public int hashCode() {
        return rules.hashCode();
    }

    @Override
    public boolean containsRuleType(RuleType ruleType) {
        return ruleType == RuleType.DESERIAL_HARDEN;
    }
}
