/*
 * Keeps one limiter per rule so callers can ask whether a rule has emitted too many events.
 * Limiting is active only when the user set both the per-rule maximum and the delay flag, read
 * once at class load. isAboveLimit lazily creates a rule's limiter and delegates to it, and clear
 * drops it so the next query starts a fresh one.
 */
package valvirel.core.logging;

import renlera.api.core.ArmrRule;

import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.Flag;

public final class CefEventLimits {

    /**
     * Both values are read once at class initialization; later flag changes have no effect here.
     */
    protected static final int MAX_EVENTS_PER_RULE = Flag.getInteger("com.obnonex.MaxEventsPerRule");
    protected static final int MAX_EVENTS_DELAY = Flag.getInteger("com.obnonex.MaxEventsDelay");

    /**
     * Built once from the two values; e.g. 100 and 60 give "Events count reached 100 threshold.
     * Events delivery will resume after 60 seconds."
     */
    static final String THRESHOLD_REACHED_MESSAGE = "Events count reached "
            + MAX_EVENTS_PER_RULE + " threshold. "
            + "Events delivery will resume after "
            + MAX_EVENTS_DELAY + " seconds.";

    private static final boolean ARE_LIMITS_SET =
            Flag.isSpecifiedByUser("com.obnonex.MaxEventsPerRule") &&
                    Flag.isSpecifiedByUser("com.obnonex.MaxEventsDelay");

    
    private static final ArmrLogger ARMR_LOGGER = new ArmrLogger();

    /**
     * Keyed by rule, so rule equality decides whether two calls share one limiter.
     */
    private static final ConcurrentHashMap<ArmrRule, CefEventLimiter> ARMR_RULE_LIMITS
            = new ConcurrentHashMap<ArmrRule, CefEventLimiter>();

    /**
     * A no-op when limiting is off or rule is null.
     */
    public static void clear(ArmrRule rule) {
        if (ARE_LIMITS_SET && rule != null) {
            ARMR_RULE_LIMITS.remove(rule);
        }
    }

    public static boolean isAboveLimit(ArmrRule rule) {
        if (!ARE_LIMITS_SET) {
            return false;
        }

        CefEventLimiter limiter = ARMR_RULE_LIMITS.get(rule);

        if (limiter == null) {
            // The lock plus putIfAbsent make concurrent first calls for a rule share one limiter;
            // the re-read returns the stored one, not necessarily the instance just made. rule
            // must be non-null here, since ConcurrentHashMap rejects null keys.
            synchronized (ARMR_RULE_LIMITS) {
                ARMR_RULE_LIMITS.putIfAbsent(rule, 
                        CefEventLimiter.makeInstance(ARMR_LOGGER, rule));

                limiter = ARMR_RULE_LIMITS.get(rule);
            }
        }

        return limiter.isAboveLimit();
    }

    static boolean areLimitsSet() {
        return ARE_LIMITS_SET;
    }
}
