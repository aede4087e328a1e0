/*
 * Holds path traversal rules keyed by lowercased traversal type, so at most one "absolute" and one
 * "relative" rule exist. getRule lowercases its argument to match, and addRule refuses a second
 * rule of an existing type.
 */
package valvirel.core.jaf.path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

public class PathTraversalRuleSet extends RuleSet {
    private HashMap<String, PathTraversalRule> rules = new HashMap<String, PathTraversalRule>(2);

    @Override
    protected Rule getRule(final String parameter) {
        // A null parameter throws NullPointerException here.
        return rules.get(parameter.toLowerCase());
    }

    @Override
    public void addRule(final Rule rule) throws InvalidRuleException {
        // A rule of another class fails this cast with ClassCastException, not
        // InvalidRuleException.
        final String type = ((PathTraversalRule)rule).getTraversalType().toLowerCase();
        if(rules.containsKey(type)) throw new InvalidRuleException("Only one '" + type + "' PathTraversal rule is allowed");
        rules.put(type, (PathTraversalRule)rule);
    }

    @Override
    public boolean isEmpty() {
        return rules.isEmpty();
    }

    @Override
    public List<Rule> getAllRules() {
        // Returns a new mutable list on each call, in HashMap order.
        return new ArrayList<Rule>(rules.values());
    }

    @Override
    public boolean equals(final Object other) {
        if(this == other) return true;
        if(!(other instanceof PathTraversalRuleSet)) return false;
        PathTraversalRuleSet that = (PathTraversalRuleSet)other;
        return rules.equals(that.rules);
    }

    @Override
    public int hashCode() {
        return rules.hashCode();
    }

    @Override
    public boolean containsRuleType(final RuleType ruleType) {
        return ruleType == RuleType.PATH_TRAVERSAL;
    }
}
