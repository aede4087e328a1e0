/*
 * Checks host strings with plain character and length rules. There is a strict dotted-decimal IPv4
 * test and an ASCII label test for domain names. isSameRootDomain uses the IPv4 test to choose
 * between exact equality for addresses and a case-insensitive match on the last two labels.
 */
package valvirel.core.utils;

/**
 * Host name and address checks.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * @return whether s is a dotted-decimal IPv4 address such as "127.0.0.1"
     */
    public static boolean isValidIPv4Address(String s) {
        // The -1 limit keeps empty trailing parts, so "1.2.3.4." splits into five parts and is
        // refused; without it, it would split into four parts and pass.
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            // The length test runs first, so parseInt never sees more than three digits and cannot
            // overflow. Leading zeros pass, so "010" is read as 10.
            if (part.length() > 3 || !StringUtils.isAsciiUnsignedInteger(part) || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether s is a host name of dot-separated labels of letters, digits and inner
     *         hyphens, each 1 to 63 characters, 253 characters at most
     */
    public static boolean isValidDomainName(String s) {
        if (s.isEmpty() || s.length() > 253) {
            return false;
        }
        // The -1 limit keeps empty labels, so "a..b" and a trailing dot both yield an empty label
        // and are refused.
        for (String label : s.split("\\.", -1)) {
            if (label.isEmpty() || label.length() > 63 || label.charAt(0) == '-' || label.charAt(label.length() - 1) == '-') {
                return false;
            }
            for (int i = 0; i < label.length(); i++) {
                char c = label.charAt(i);
                // Only ASCII ranges are tested, so a non-ASCII letter such as 'é' makes the name
                // fail.
                if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-')) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return whether both host names end in the same last two labels, e.g. "a.example.com" and
     *         "www.example.com"; IPv4 addresses only share a root with themselves
     */
    public static boolean isSameRootDomain(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        if (isValidIPv4Address(a) || isValidIPv4Address(b)) {
            return a.equals(b);
        }
        return rootDomain(a).equalsIgnoreCase(rootDomain(b));
    }

    private static String rootDomain(String host) {
        int last = host.lastIndexOf('.');
        // For "a.example.com", last is 9 and the earlier dot is at 1, which gives "example.com".
        // With no earlier dot, lastIndexOf returns -1 and the +1 keeps the whole host. A host with
        // no dot, or with its only dot at index 0, is returned unchanged.
        return last <= 0 ? host : host.substring(host.lastIndexOf('.', last - 1) + 1);
    }
}
