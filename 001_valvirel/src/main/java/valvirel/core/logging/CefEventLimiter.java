/*
 * Rate-limits the events of one rule with a fixed time window and a counter guarded by the
 * instance lock; the threshold message is logged outside the lock.
 */
package valvirel.core.logging;

import renlera.api.core.ArmrRule;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.jaf.BaseRule;

/**
 * Counts the events of one rule. Within each window of MaxEventsDelay seconds the first
 * MaxEventsPerRule events are within the limit; the next one logs the threshold message once, and
 * it and the rest of the window are above the limit.
 */
public final class CefEventLimiter {

    private final ArmrLogger logger;
    private final Object rule;

    private long windowStart;
    private int count;

    private CefEventLimiter(ArmrLogger logger, Object rule) {
        this.logger = logger;
        this.rule = rule;
    }

    /**
     * The rule is an ArmrRule or a legacy BaseRule; it is only read when the threshold is logged.
     */
    public static CefEventLimiter makeInstance(ArmrLogger logger, Object rule) {
        return new CefEventLimiter(logger, rule);
    }

    /**
     * Always false unless both limit flags are set.
     */
    public boolean isAboveLimit() {
        if (!CefEventLimits.areLimitsSet()) {
            return false;
        }
        synchronized (this) {
            long now = System.currentTimeMillis();
            // windowStart starts at 0, so the first call always opens a fresh window.
            if (now - windowStart >= CefEventLimits.MAX_EVENTS_DELAY * 1000L) {
                windowStart = now;
                count = 0;
            }
            // With MAX_EVENTS_PER_RULE 5, calls one to five return false, and the sixth falls
            // through to log the message and return true. The seventh onward return true until the
            // window ends.
            if (++count <= CefEventLimits.MAX_EVENTS_PER_RULE) {
                return false;
            }
            if (count > CefEventLimits.MAX_EVENTS_PER_RULE + 1) {
                return true;
            }
        }
        // A BaseRule is turned into its ARMR rule; any other object is cast, so it must be an
        // ArmrRule.
        ArmrRule armrRule = rule instanceof BaseRule ? ((BaseRule) rule).getArmrActionableRule() : (ArmrRule) rule;
        logger.logRuleExecutionFailure(armrRule, CefEventLimits.THRESHOLD_REACHED_MESSAGE, CefSeverity.LOW);
        return true;
    }
}
