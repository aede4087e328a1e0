/*
 * Works in two phases per request. validateAndSetCSRFTokens runs before the application: it checks
 * a protected request's token against the session, then binds the tokens and stores the session
 * and request URL in the current event's state. Later in the same request, newCSRFInjector reads
 * that state to build the injector used by redirects and by the output verifier, so it returns
 * null unless binding ran first. Tokens are created once per session and reused by every later
 * request.
 */
package valvirel.core.servlet;

import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;

import java.io.IOException;
import java.security.SecureRandom;

import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.jaf.csrf.CSRFException;
import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.jaf.csrf.CsrfStpBackend;

/**
 * The CSRF synchronizer token pattern of a servlet request: the tokens live in the session, a
 * protected request must carry the token of its method, and the response gets the tokens in its
 * links, forms and redirects.
 */
final class CsrfStpHandle {

    /**
     * One generator is shared by all tokens, and SecureRandom may be used by concurrent requests.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    // Keys of the current event's state: the session holding the tokens, and the request URL.
    private static final Object SESSION_KEY = new Object();
    private static final Object REQUEST_URL_KEY = new Object();

    private final CsrfStpBackend backend;

    CsrfStpHandle(final CsrfStpBackend backend) {
        this.backend = backend;
    }

    boolean isRuleEnabled() {
        return CsrfStpBackend.isRuleEnabled();
    }

    /**
     * Checks the token of a protected request and readies the tokens for the response.
     *
     * @return false if the request must not be processed; a 403 error has then been sent.
     */
    boolean validateAndSetCSRFTokens(final Object request, final Object response) {
        // With the rule off, no token is checked and no session is bound, so newCSRFInjector later
        // finds no session and nothing is injected.
        if (!isRuleEnabled()) {
            return true;
        }
        final ServletRequestAccess requests = ServletRequestAccess.get();
        final String method = requests.getMethod(request);
        final String tokenName = backend.getRequestCSRFTokenName();

        // Requests sent with X-Requested-With are checked too unless the configuration says not to.
        if (!backend.isURIWhitelisted(requests.getRequestURI(request))
                && backend.isRuleEnforcingProtectionForMethod(method)
                && (backend.isValidateXRequestedWithHeaderEnabled()
                    || requests.getHeader(request, backend.getXRequestedWithHeader()) == null)) {
            // The session is looked up without being created, so a protected request that has no
            // session is verified against a null session token.
            final Object session = requests.getSessionOrNull(request, false);
            final String sessionToken = (session == null) ? null
                    : (String) HttpSessionAccess.get().getAttribute(session, tokenKey(method));
            // A token in a request parameter wins over a header of the same name.
            String requestToken = requests.getParameterOrNull(request, tokenName);
            if (requestToken == null) {
                requestToken = requests.getHeader(request, tokenName);
            }
            try {
                backend.verifyCSRFTokens(sessionToken, requestToken);
            } catch (final CSRFException e) {
                // When logAndApplyAction returns true, the request goes on as if the token had
                // matched; only a false answer sends the 403 and stops it.
                if (!backend.logAndApplyAction(e.getMessage(), ServletServiceEvent.extractTaintDescription())) {
                    try {
                        ServletResponseAccess.get().sendError(response, 403, e.getMessage());
                    } catch (final IOException ioe) {
                        VMLog.debug(LogCategory.CSRF_STP, "Failed to send the CSRF error: " + ioe);
                    }
                    // This is returned even when sending the 403 fails, so the request is still
                    // not processed.
                    return false;
                }
            }
        }

        // The URL is kept for the injector. String.valueOf turns the returned value into text,
        // giving "null" if it is null.
        ServletServiceEvent.setCurrentState(REQUEST_URL_KEY, String.valueOf(requests.getRequestURL(request)));
        // The tokens need a session, so one is made for the response's forms and links.
        bindCSRFTokensToSession(requests.getSessionOrNull(request, true));
        // Requests that are unprotected or whitelisted also reach this point, so every request
        // that passes leaves a session holding tokens.
        return true;
    }

    /**
     * Gives the session its tokens if it has none, and keeps it for the response of this request.
     */
    void bindCSRFTokensToSession(final Object session) {
        final HttpSessionAccess sessions = HttpSessionAccess.get();
        // Existing tokens are never replaced, so forms and links in pages served earlier in the
        // session keep a valid token.
        String postToken = (String) sessions.getAttribute(session, CSRFHttpMethod.POST.tokenKey());
        if (postToken == null) {
            postToken = newToken();
            sessions.setAttribute(session, CSRFHttpMethod.POST.tokenKey(), postToken);
        }
        if (sessions.getAttribute(session, CSRFHttpMethod.GET.tokenKey()) == null) {
            // In single-token mode the GET key holds the same string as the POST key; otherwise
            // each key gets its own random token.
            sessions.setAttribute(session, CSRFHttpMethod.GET.tokenKey(),
                    backend.isSingleTokenEnabled() ? postToken : newToken());
        }
        ServletServiceEvent.setCurrentState(SESSION_KEY, session);
    }

    /**
     * Adds the GET token to a redirect location of this application.
     */
    String handleHttpRedirect(final String location) {
        final CSRFInjector injector = newCSRFInjector(backend);
        // Only locations the injector accepts for GET get the token. Any other location, and every
        // location when no injector exists, is returned unchanged.
        if (injector != null && injector.isInjectableAttributeURL(CSRFHttpMethod.GET, location)) {
            return injector.injectCSRFTokenIntoUrl(location);
        }
        return location;
    }

    /**
     * An injector with the tokens of the current request's session, or null when it has none.
     */
    static CSRFInjector newCSRFInjector(final CsrfStpBackend backend) {
        // This is null unless bindCSRFTokensToSession ran earlier for the current request, for
        // example when the rule was off at validation time.
        final Object session = ServletServiceEvent.getCurrentStateValue(SESSION_KEY);
        if (session == null) {
            return null;
        }
        final HttpSessionAccess sessions = HttpSessionAccess.get();
        return new CSRFInjector(backend,
                (String) sessions.getAttribute(session, CSRFHttpMethod.GET.tokenKey()),
                (String) sessions.getAttribute(session, CSRFHttpMethod.POST.tokenKey()),
                (String) ServletServiceEvent.getCurrentStateValue(REQUEST_URL_KEY));
    }

    // Methods other than GET are checked against the POST token.
    private static String tokenKey(final String method) {
        // For example, a PUT or DELETE request uses the POST token key; only a method that
        // resolves to GET uses the GET key.
        return (CSRFHttpMethod.resolve(method) == CSRFHttpMethod.GET) ? CSRFHttpMethod.GET.tokenKey()
                : CSRFHttpMethod.POST.tokenKey();
    }

    private static String newToken() {
        // 16 random bytes become 32 lowercase hex digits, high nibble first. The & 0xf masks off
        // sign extension: byte 0xA3 (-93) gives b >> 4 = -6, which masks to 0xa, then 0x3, so "a3"
        // is appended.
        final byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        final StringBuilder token = new StringBuilder(32);
        for (final byte b : bytes) {
            token.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return token.toString();
    }
}
