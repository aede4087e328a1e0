/*
 * Holds at most one SQL injection rule per detection mode and serves lookups by mode name. addRule
 * rejects a rule with no mode, a second rule for a mode already present, or a rule duplicating an
 * existing rule's mode and vendor. Equality and hash code depend only on the stored rules.
 */
package valvirel.core.jaf.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

public class SQLIRuleSet extends RuleSet {
    private final HashMap<SQLIDetectionMode, SQLIRule> sqliRules = new HashMap<>();

    @Override
    public Rule getRule(String detectionModeString) {
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name rather
        // than returning null.
        SQLIDetectionMode detectionMode = SQLIDetectionMode.valueOf(detectionModeString);
        return getRule(detectionMode);
    }

    Rule getRule(SQLIDetectionMode detectionMode) {
        return sqliRules.get(detectionMode);
    }

    @Override
    public List<Rule> getAllRules() {
        // Returns a new list, so callers cannot change the stored map through it.
        return new ArrayList<>(sqliRules.values());
    }

    @Override
    public boolean isEmpty() {
        return sqliRules.isEmpty();
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleException {
        // Any Rule that is not a SQLIRule throws ClassCastException here.
        SQLIRule sqliRule = (SQLIRule) rule;

        SQLIDetectionMode detectionMode = sqliRule.getDetectionMode();
        if (detectionMode == null) {
            throw new InvalidRuleException("DetectionMode cannot be null");
        } else if (getRule(detectionMode) != null) {
            throw new InvalidRuleException("Only one SQLi rule is allowed with DetectionMode=" + detectionMode);
        } else {
            for (Map.Entry<SQLIDetectionMode, SQLIRule> entry : sqliRules.entrySet()) {
                if (sqliRule.isDuplicateOf(entry.getValue())) {
                    throw new InvalidRuleException("There are duplicates among SQLi rules");
                }
            }
        }
        sqliRules.put(detectionMode, sqliRule);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof SQLIRuleSet)) {
            return false;
        } else {
            SQLIRuleSet that = (SQLIRuleSet)other;
            return this.sqliRules.equals(that.sqliRules);
        }
    }

    @Override
    public int hashCode() {
        return this.sqliRules.hashCode();
    }

    @Override
    public boolean containsRuleType(RuleType ruleType) {
        // Only SQLI_DATABASE is reported, whatever rules were added.
        return ruleType == RuleType.SQLI_DATABASE;
    }


}
