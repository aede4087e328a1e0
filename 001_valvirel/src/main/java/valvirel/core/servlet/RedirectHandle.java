/*
 * Asks the redirect backend whether a location is an open-redirect attack, judged against the
 * current request's local address, local name and server name, and sends the rule's error code and
 * message when it is.
 */
package valvirel.core.servlet;

import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;

import java.io.IOException;

import valvirel.core.access.ServletResponseAccess;
import valvirel.core.jaf.redirect.RedirectBackend;
import valvirel.core.jaf.redirect.RedirectRule;

/**
 * Open-redirect protection of a response; the request's addresses come from the current event.
 */
final class RedirectHandle {

    private final RedirectBackend backend = new RedirectBackend();

    boolean isRuleEnabled() {
        return backend.isRuleEnabled();
    }

    /**
     * @return true if redirecting to the location is an attack; the response then gets the
     * rule's error instead.
     */
    boolean isRedirectAttack(final Object response, final String location) {
        // A location the backend accepts leaves the response untouched.
        if (!backend.isRedirectAttack(location, ServletServiceEvent.getCurrentRequestLocalAddress(),
                ServletServiceEvent.getCurrentLocalName(), ServletServiceEvent.getCurrentServerName())) {
            return false;
        }
        try {
            ServletResponseAccess.get().sendError(response, RedirectRule.getHttpErrorCode(),
                    RedirectRule.getHttpErrorMessage());
        } catch (final IOException e) {
            VMLog.debug(LogCategory.HTTP, "Failed to send the redirect error: " + e);
        }
        // True is returned even when sending the error failed; that failure is only logged.
        return true;
    }
}
