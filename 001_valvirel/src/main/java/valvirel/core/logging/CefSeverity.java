/*
 * CEF severity levels, with the label written in events and a lenient parser for configured text.
 */
package valvirel.core.logging;

/**
 * CEF severity; the labels are the CEF names of the levels.
 */
public enum CefSeverity {
    LOW("Low"),
    MEDIUM("Medium"),
    HIGH("High"),
    VERY_HIGH("Very-High"),
    UNKNOWN("Unknown");

    private final String label;

    CefSeverity(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Accepts a name or a label in any case, with '-' or ' ' for '_', e.g. "very-high". Anything
     * else, null included, gives UNKNOWN.
     */
    public static CefSeverity fromString(String severity) {
        if (severity != null) {
            // Normalizes to constant form, so " very high " becomes VERY_HIGH; matching is against
            // constant names, and labels work because they normalize to the same names.
            String name = severity.trim().toUpperCase().replace('-', '_').replace(' ', '_');
            for (CefSeverity each : values()) {
                if (each.name().equals(name)) {
                    return each;
                }
            }
        }
        return UNKNOWN;
    }
}
