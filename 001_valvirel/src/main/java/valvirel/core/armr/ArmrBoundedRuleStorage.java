package valvirel.core.armr;

import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;

/**
 * The most abstract view of a rule storage, as kept for backups. It does not return any value from the rules
 * themselves.
 */
public abstract class ArmrBoundedRuleStorage<T extends ArmrRule> extends ArmrRuleStorage<T> {
    /**
     * The logger must not be null; ArmrRuleStorage throws NullPointerException otherwise.
     */
    protected ArmrBoundedRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    /**
     * Returns the logger that was injected in the constructor.
     *
     * @return the logger
     */
    public ArmrLogger getLogger() {
        return logger;
    }

    /**
     * Used by commitRules to name the rule type when a backup storage fails to commit.
     */
    public abstract ArmrRuleType getRuleType();

    /**
     * Removes all rules.
     */
    public abstract void clear();

    /**
     * Tests two rule storages for equality.
     *
     * @param other the other rule storage in which to compare against
     * @return <code>true</code> if the two rule storage contains the same rules
     */
    @Override
    public abstract boolean equals(Object other);

    /**
     * Gets the hash code of the rule storage.
     *
     * @return the hash code of the rule storage
     */
    @Override
    public abstract int hashCode();
}
