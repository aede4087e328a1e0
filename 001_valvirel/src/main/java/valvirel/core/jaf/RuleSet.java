/*
 * Keeps one RuleSet per RuleType in a static array indexed by ordinal, so a lookup by type is a
 * single array read. The array starts filled with EMPTY, so getRuleSet never returns null before
 * the first install. install swaps the whole array in one volatile write, so readers see either
 * the old array or the new one.
 */
package valvirel.core.jaf;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules of one type. The static side is the registry of the sets in force, one per RuleType,
 * which JavaApplicationFirewall replaces on every load.
 */
public abstract class RuleSet {

    /**
     * Holds no rules and takes none.
     */
    public static final RuleSet EMPTY = new RuleSet() {
        @Override
        protected Rule getRule(String parameter) {
            return null;
        }

        @Override
        public void addRule(Rule rule) throws InvalidRuleException {
            // Adding to EMPTY always fails, so a type left at EMPTY rejects every rule offered to
            // it.
            throw new InvalidRuleException("rule type is not supported: " + rule.getParameter());
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public List<Rule> getAllRules() {
            return Collections.emptyList();
        }

        @Override
        public boolean containsRuleType(RuleType type) {
            return false;
        }
    };

    /**
     * This field is volatile so that an array installed on one thread is seen by lookups on other
     * threads.
     */
    private static volatile RuleSet[] ruleSets = emptyRuleSets();

    private static RuleSet[] emptyRuleSets() {
        RuleSet[] sets = new RuleSet[RuleType.values().length];
        Arrays.fill(sets, EMPTY);
        return sets;
    }

    /**
     * Puts the sets in force, indexed by RuleType ordinal.
     */
    static void install(RuleSet[] sets) {
        ruleSets = sets;
    }

    public static RuleSet getRuleSet(RuleType type) {
        // The array given to install must have RuleType.values().length entries; a shorter one
        // makes this read throw ArrayIndexOutOfBoundsException.
        return ruleSets[type.ordinal()];
    }

    public static Rule getRule(RuleType type, String parameter) {
        return getRuleSet(type).getRule(parameter);
    }

    public static boolean isEmpty(RuleType type) {
        return getRuleSet(type).isEmpty();
    }

    protected abstract Rule getRule(String parameter);

    public abstract void addRule(Rule rule) throws InvalidRuleException;

    public abstract boolean isEmpty();

    public abstract List<Rule> getAllRules();

    public abstract boolean containsRuleType(RuleType type);
}
