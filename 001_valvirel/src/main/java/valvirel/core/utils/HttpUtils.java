/*
 * Checks that a string could be a URI path by allowing only the listed characters and complete
 * percent escapes.
 */
package valvirel.core.utils;

/**
 * HTTP helpers.
 */
public final class HttpUtils {

    private static final String PATH_CHARS = "-._~!$&'()*+,;=:@/";

    private HttpUtils() {
    }

    /**
     * @return whether s uses only the characters RFC 3986 allows in a path: letters, digits,
     *         "-._~!$&amp;'()*+,;=:@/" and %XX escapes
     */
    public static boolean isValidURIPath(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                // Two hex digits must follow '%'. For "%2F", i + 2 is 2, which is below the length
                // 3, so it passes; "%2" fails.
                if (i + 2 >= s.length() || Character.digit(s.charAt(i + 1), 16) < 0 || Character.digit(s.charAt(i + 2), 16) < 0) {
                    return false;
                }
                i += 2;
            } else if (!(c < 128 && Character.isLetterOrDigit(c)) && PATH_CHARS.indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }
}
