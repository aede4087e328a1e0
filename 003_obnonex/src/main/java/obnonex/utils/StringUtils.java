/*
 * String checks: blank means null or only whitespace, and the JSON check flags characters that
 * would need escaping inside a JSON string.
 */
package obnonex.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String value) {
        // trim removes every character up to U+0020, so e.g. " \t" counts as blank.
        return value == null || value.trim().length() == 0;
    }

    /**
     * True if the value holds a quote, a backslash or a control character, which would break a JSON string.
     */
    public static boolean isNotSafeValueForJSON(String value) {
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // E.g. "a\nb" is flagged for its newline (0x0A), while "a/b" is not.
            if (c < 0x20 || c == '"' || c == '\\') {
                return true;
            }
        }
        return false;
    }
}
