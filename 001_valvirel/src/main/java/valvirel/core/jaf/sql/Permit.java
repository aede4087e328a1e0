/*
 * Holds the allowed values of the permit option, which is only QUERY, and checks a string against
 * them.
 */
package valvirel.core.jaf.sql;

/**
 * Values of the permit option. QUERY lets a query run unchecked when all of it is tainted, that is
 * when the application takes the whole query from its input.
 */
public enum Permit {
    QUERY("query");

    private final String value;

    Permit(String value) {
        this.value = value;
    }

    /**
     * Case-insensitive.
     */
    public static boolean containsValue(String value) {
        for (Permit permit : values()) {
            // equalsIgnoreCase returns false for null, so containsValue(null) is false, while
            // "Query" matches.
            if (permit.value.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return value;
    }
}
