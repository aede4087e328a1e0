/*
 * Rebuilds a query string and a cookie array from what the parameter and cookie validators of
 * HttpRuleBackend keep; a null answer from a validator drops the item.
 */
package valvirel.core.servlet;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import valvirel.core.access.CookieAccess;
import valvirel.core.armr.http.HttpRuleBackend;

/**
 * Input validation of the request values that are not single parameters: the query string and
 * the cookies.
 */
final class InputValidationHandle {

    private InputValidationHandle() {
    }

    /**
     * Validates each name=value pair as a parameter; dropped pairs are left out and changed values
     * are encoded again.
     */
    static String getValidatedQueryString(final String queryString) {
        // queryString must not be null. Example: "a=1&b=%3Cx%3E" decodes to a=1 and b=<x>; if the
        // validator drops b and keeps a unchanged, the result is "a=1".
        final StringBuilder sb = new StringBuilder(queryString.length());
        for (String pair : queryString.split("&")) {
            final int eq = pair.indexOf('=');
            final String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            // A pair without '=' is validated with an empty value, and if that value comes back
            // changed, the rebuilt pair gains an '='.
            final String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            final String validated = HttpRuleBackend.validateParameter(name, value);
            if (validated == null) {
                continue;
            }
            sb.append(sb.length() == 0 ? "" : "&");
            // An unchanged value keeps the pair exactly as sent, with its original encoding.
            if (validated.equals(value)) {
                sb.append(pair);
            } else {
                // The name stays in its raw encoded form and only the new value is encoded, with
                // spaces becoming '+'.
                sb.append(eq < 0 ? pair : pair.substring(0, eq)).append('=').append(URLEncoder.encode(validated, StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    private static String decode(final String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Malformed percent escapes make URLDecoder throw, so the raw text is validated as it
            // is.
            return s;
        }
    }

    /**
     * @return the cookies left after validation, in an array of the same type
     */
    static Object[] getValidatedCookies(final Object[] cookies) {
        final CookieAccess access = CookieAccess.get();
        // Arrays.copyOf keeps the runtime component type, so a Cookie[] passed in gives a Cookie[]
        // back that the application can use.
        final Object[] valid = Arrays.copyOf(cookies, cookies.length);
        int n = 0;
        for (Object cookie : cookies) {
            final String value = access.getValue(cookie);
            final String validated = HttpRuleBackend.validateCookie(access.getName(cookie), value);
            // A cookie with a null value is kept even when the validator returns null. A changed
            // value is written into the cookie object itself.
            if (validated != null || value == null) {
                if (validated != null && !validated.equals(value)) {
                    access.setValue(cookie, validated);
                }
                valid[n++] = cookie;
            }
        }
        // The array is truncated to the kept count; for example, three cookies with the middle one
        // dropped give an array of two.
        return Arrays.copyOf(valid, n);
    }
}
