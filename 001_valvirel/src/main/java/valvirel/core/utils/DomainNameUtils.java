/*
 * Decides whether a URL's host lies in a domain by stripping the scheme, path and port and then
 * comparing suffixes.
 */
package valvirel.core.utils;

/**
 * Domain matching.
 */
public final class DomainNameUtils {

    private DomainNameUtils() {
    }

    /**
     * @return whether the host of url (a host, "host:port" or a URL) is domain or one of its
     *         subdomains, ignoring case; "a.example.com" is in "example.com", "badexample.com" is not
     */
    public static boolean isUrlInDomain(String url, String domain) {
        String host = url;
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        int slash = host.indexOf('/');
        if (slash >= 0) {
            host = host.substring(0, slash);
        }
        int port = host.lastIndexOf(':');
        // Only a colon after any ']' marks a port, so "[::1]" stays whole and "[::1]:80" loses
        // ":80".
        if (port > host.indexOf(']')) {
            host = host.substring(0, port);
        }
        return host.equalsIgnoreCase(domain)
                || host.length() > domain.length() && host.regionMatches(true, host.length() - domain.length(), domain, 0, domain.length())
                   && host.charAt(host.length() - domain.length() - 1) == '.';
    }
}
