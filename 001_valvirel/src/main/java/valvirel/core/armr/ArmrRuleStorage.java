package valvirel.core.armr;

import renlera.api.core.ArmrRule;

public abstract class ArmrRuleStorage<T extends ArmrRule> {
    protected final ArmrLogger logger;

    protected ArmrRuleStorage(ArmrLogger logger) {
        // Failing here keeps every storage able to log without null checks.
        if (logger == null) {
            throw new NullPointerException("RuleLogger cannot be null");
        }
        this.logger = logger;
    }

    /**
     * @return <code>true</code> if the rule is added successfully
     */
    public abstract boolean addRule(T rule);

    /**
     * Indicates rule storage contains no rules.
     */
    public abstract boolean isEmpty();

    /**
     * Indicates all rules that have been added have finished loading and can be fully committed to all the internal
     * representations.
     *
     * @return true if load operation was succesful
     */
    public abstract boolean commit();
}
