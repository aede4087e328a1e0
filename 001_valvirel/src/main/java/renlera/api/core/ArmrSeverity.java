/*
 * Severity levels of an action, with a mapping from a numeric level.
 */
package renlera.api.core;

/**
 * Severity of an action. ARMR gives it as 0-10 or as one of these names.
 */
public enum ArmrSeverity {
    UNKNOWN,
    LOW,
    MEDIUM,
    HIGH,
    VERY_HIGH;

    /**
     * 0-3 LOW, 4-6 MEDIUM, 7-8 HIGH, 9-10 VERY_HIGH, else null.
     */
    public static ArmrSeverity fromLevel(int level) {
        if (level < 0 || level > 10) return null;
        // For example, 5 is above 3 but not above 6, so it gives MEDIUM, and 9 gives VERY_HIGH; no
        // level ever gives UNKNOWN.
        return level <= 3 ? LOW : level <= 6 ? MEDIUM : level <= 8 ? HIGH : VERY_HIGH;
    }
}
