/*
 * String helpers: blank and empty tests, three join overloads that all end in the Collection
 * version, a two-sided character trim, strict boolean and digit parsing, and in-place
 * lower-casing.
 */
package valvirel.core.utils;

import java.util.Arrays;
import java.util.Collection;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true for null, "" and strings of whitespace only
     */
    public static boolean isBlank(String s) {
        // trim removes only characters up to U+0020, so a string made only of non-breaking spaces
        // is not blank.
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Joins the values' strings with the separator between them.
     */
    public static String join(Collection<?> values, String separator) {
        StringBuilder sb = new StringBuilder();
        // The flag, not the builder length, decides when to add a separator, so empty values still
        // get separators: [a, "", b] with "," gives "a,,b".
        boolean first = true;
        for (Object value : values) {
            if (!first) {
                sb.append(separator);
            }
            // append(Object) writes a null value as "null".
            sb.append(value);
            first = false;
        }
        return sb.toString();
    }

    public static String join(Object[] values, String separator) {
        // Arrays.asList wraps the array without copying it, and the Collection overload then does
        // the joining.
        return join(Arrays.asList(values), separator);
    }

    /**
     * Joins the parts with the separator between them; the separator comes first, as in String.join.
     */
    public static String join(String separator, String... parts) {
        return join(parts, separator);
    }

    /**
     * Joins the values that are neither null nor empty.
     */
    public static String joinNoEmptyValues(String[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (!isNullOrEmpty(value)) {
                // Here the builder length decides, so skipped values add no separator: {"a", null,
                // "", "b"} with "," gives "a,b".
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * Removes every leading and trailing c, e.g. "//a/b/" with '/' gives "a/b".
     */
    public static String trimCharacter(String s, char c) {
        int start = 0;
        int end = s.length();
        // Both loops stop when start meets end, so a string made only of c, such as "///", gives
        // "" without the indexes crossing.
        while (start < end && s.charAt(start) == c) {
            start++;
        }
        while (end > start && s.charAt(end - 1) == c) {
            end--;
        }
        return s.substring(start, end);
    }

    /**
     * @return true for "true" and false for "false", in any case
     * @throws IllegalArgumentException for any other value
     */
    public static boolean toBoolean(String s) {
        // Calling equalsIgnoreCase on the constant tolerates a null s, which falls through to the
        // exception with the message "Not a boolean: null".
        if ("true".equalsIgnoreCase(s)) {
            return true;
        }
        if ("false".equalsIgnoreCase(s)) {
            return false;
        }
        throw new IllegalArgumentException("Not a boolean: " + s);
    }

    /**
     * @return the index of the first letter or digit at or after from, or -1
     */
    public static int indexOfFirstLetterOrDigit(String s, int from) {
        // A negative from is treated as 0, and a from at or past the end returns -1 at once.
        for (int i = Math.max(from, 0); i < s.length(); i++) {
            if (Character.isLetterOrDigit(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return whether s is one or more of the ASCII digits 0-9
     */
    public static boolean isAsciiUnsignedInteger(String s) {
        if (isNullOrEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // Only ASCII '0' to '9' count, so signs, spaces and non-ASCII digits fail. There is no
            // length limit, so a passing string may not fit in an int.
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Lower-cases every entry of the array in place.
     */
    public static void toLowerCase(String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                // The no-argument toLowerCase uses the JVM default locale; null entries are left
                // as they are.
                values[i] = values[i].toLowerCase();
            }
        }
    }
}
