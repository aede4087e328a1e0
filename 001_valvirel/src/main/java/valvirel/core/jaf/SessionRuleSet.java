/*
 * Holds at most one session-protect rule: adding a second throws, and lookups compare the stored
 * rule's parameter without regard to case. Equality and hash code depend only on that one rule.
 */
package valvirel.core.jaf;

import java.util.Collections;
import java.util.List;

import valvirel.core.utils.ObjectsUtils;

public class SessionRuleSet extends RuleSet {

    private SessionRule sessionRule;

    @Override
    public Rule getRule(String parameter) {
        if(sessionRule != null) {
            // For example, a stored parameter "JSESSIONID" is returned for the query "jsessionid";
            // any other parameter, or an empty set, yields null.
            return sessionRule.getParameter().equalsIgnoreCase(parameter) ? sessionRule : null;
        } else {
            return null;
        }
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleException {
        if(sessionRule != null) {
            throw new InvalidRuleException("Only one Session rule is allowed");
        }
        // The cast throws ClassCastException for any rule that is not a SessionRule, so only
        // session rules may be routed here.
        sessionRule = (SessionRule) rule;
    }

    @Override
    public boolean isEmpty() {
        return sessionRule == null;
    }

    @Override
    public List<Rule> getAllRules() {
        return Collections.<Rule>singletonList(sessionRule);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SessionRuleSet)) {
            return false;
        }

        final SessionRuleSet other = (SessionRuleSet) obj;
        return ObjectsUtils.equals(this.sessionRule, other.sessionRule);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(sessionRule);
    }

    @Override
    public boolean containsRuleType(RuleType ruleType) {
        // Answers true for session-protect whether or not a rule has been added yet.
        return ruleType == RuleType.SESSION_PROTECT;
    }
}
