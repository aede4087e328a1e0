/*
 * Checks where state-changing requests come from, for CSRF. It returns true early when no CSRF
 * rule covers the URI or the method is GET, HEAD, OPTIONS or TRACE. It then compares the authority
 * of Origin or Referer with Host, then with the rule's allowed hosts. Only after that does
 * CSRFOriginsBackend.applyAction decide the result.
 */
package valvirel.core.servlet;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import valvirel.core.access.ServletRequestAccess;
import valvirel.core.armr.http.CsrfRuleStorage;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.jaf.csrf.CSRFOriginsBackend;

/**
 * CSRF same-origin check: a request that may change state must come from the host it is sent to
 * (Origin, else Referer, against Host) or from a host the rule allows.
 */
final class CSRFOriginsHandle {

    /**
     * @return false if the origin is foreign and the rule does not allow it.
     */
    boolean hasValidOrigin(final Object request, final String method) {
        final HttpRuleStorage httpRuleStorage = CSRFOriginsBackend.getHttpRuleStorage();
        final CsrfRuleStorage csrf = (httpRuleStorage != null) ? httpRuleStorage.getCsrfStorage() : null;
        final ServletRequestAccess requests = ServletRequestAccess.get();
        // No CSRF storage, an empty one, or a URI the rule does not cover means no check.
        if (csrf == null || csrf.isEmpty() || !csrf.shouldValidate(requests.getRequestURI(request))) {
            return true;
        }
        if (method == null || isSafeMethod(method.toUpperCase(Locale.ROOT))) {
            return true;
        }
        final String origin = requests.getHeader(request, "Origin");
        final String referer = requests.getHeader(request, "Referer");
        // Origin is used unless it is absent or the literal "null" that browsers send for opaque
        // origins; then the Referer is used. An unparsable URL counts as absent.
        final String source = getAuthority((origin != null && !"null".equals(origin)) ? origin : referer);
        final String target = requests.getHeader(request, "Host");
        // Without either header there is nothing to compare.
        if (source == null || source.equalsIgnoreCase(target)) {
            return true;
        }
        final String sourceHost = source.toLowerCase(Locale.ROOT);
        // The host is tried with and then without its port, "app:8443" and then "app", so a rule
        // may list either form.
        if (csrf.isAllowedHost(sourceHost) || csrf.isAllowedHost(sourceHost.replaceFirst(":\\d*$", ""))) {
            return true;
        }
        return CSRFOriginsBackend.applyAction("source origin " + source + " does not match target " + target,
                new String[]{origin, referer}, new String[]{target});
    }

    boolean hasCSRFOriginValidationFailed() {
        return ServletServiceEvent.hasCSRFOriginValidationFailed();
    }

    private static boolean isSafeMethod(final String method) {
        return method.equals("GET") || method.equals("HEAD") || method.equals("OPTIONS") || method.equals("TRACE");
    }

    // host[:port] of a URL, or null.
    private static String getAuthority(final String url) {
        if (url == null) {
            return null;
        }
        try {
            // The raw authority keeps the port, so a URL with host app and port 8443 gives
            // "app:8443"; a URL without an authority gives null.
            return new URI(url.trim()).getRawAuthority();
        } catch (final URISyntaxException e) {
            return null;
        }
    }
}
