/*
 * Keeps the patch rules in insertion order without checking them. commit logs a link event for
 * each rule and always reports success. clear resets each rule's event limits and logs unlink and
 * unload events before emptying the set, and equality follows the set of rules.
 */
package valvirel.core.armr.patch;

import renlera.api.core.ArmrRuleType;
import renlera.api.patch.ArmrPatch;

import java.util.LinkedHashSet;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.logging.CefEventLimits;

/**
 * The patch rules kept by the agent: added, committed and cleared with their link, unlink and
 * unload events, as the other ARMR storages do. Applying the patches is the bytecode recompiler's.
 */
public class PatchRuleStorage extends ArmrBoundedRuleStorage<ArmrPatch> {

    private final Set<ArmrPatch> rules = new LinkedHashSet<ArmrPatch>();

    public PatchRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    @Override
    public boolean addRule(ArmrPatch rule) {
        // A rule already held is not added again, and the call returns false.
        return rules.add(rule);
    }

    @Override
    public boolean isEmpty() {
        return rules.isEmpty();
    }

    @Override
    public boolean commit() {
        // Logs only; nothing here fails, so the result is always true.
        for (ArmrPatch rule : rules) {
            logger.logRuleLink(rule);
        }
        return true;
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.PATCH;
    }

    @Override
    public void clear() {
        for (ArmrPatch rule : rules) {
            CefEventLimits.clear(rule);
            logger.logRuleUnlink(rule);
            logger.logRuleUnload(rule);
        }
        rules.clear();
    }

    @Override
    public boolean equals(Object o) {
        // Two storages are equal when they hold equal sets of rules, whatever the order.
        return o instanceof PatchRuleStorage && rules.equals(((PatchRuleStorage) o).rules);
    }

    @Override
    public int hashCode() {
        return rules.hashCode();
    }
}
