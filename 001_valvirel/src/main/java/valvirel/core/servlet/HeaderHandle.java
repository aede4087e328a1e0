/*
 * Applies every configured header rule to the response and logs each, recording the lowercased
 * names in the event state. The response trap can then ask removeInjectedHeader whether an
 * application header replaces one of them.
 */
package valvirel.core.servlet;

import java.util.HashSet;
import java.util.Locale;

import valvirel.core.access.ServletResponseAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.jaf.HeaderRule;
import valvirel.core.jaf.header.HeaderBackend;

/**
 * Sets the headers of the set-headers rules on each response; a header the application sets
 * itself afterwards replaces the injected one.
 */
final class HeaderHandle {

    private final HeaderBackend backend = new HeaderBackend();

    boolean isRuleEnabled() {
        return backend.isRuleEnabled();
    }

    void setHttpResponseHeaders(final Object response, final ThreadEvent event) {
        if (!isRuleEnabled()) {
            return;
        }
        // A new set is built for each response, so names from an earlier request are never carried
        // over.
        final HashSet<String> injected = new HashSet<>();
        for (final HeaderRule rule : backend.getRulesArray()) {
            ServletResponseAccess.get().setHeader(response, rule.getHeaderName(), rule.getHeaderValue());
            // Names are stored in lowercase with the root locale, so a later lookup of
            // "x-frame-options" matches a rule header "X-Frame-Options".
            injected.add(rule.getHeaderName().toLowerCase(Locale.ROOT));
            rule.logEvent(rule.getHeaderName() + ": " + rule.getHeaderValue());
        }
        event.setState(ServletServiceEventKeys.INJECTED_HTTP_RESPONSE_HEADERS, injected);
    }

    /**
     * @return true if the header was injected in this request; it is forgotten then.
     */
    @SuppressWarnings("unchecked")
    boolean removeInjectedHeader(final String name) {
        final HashSet<String> injected = (HashSet<String>) ServletServiceEvent.getCurrentStateValue(
                ServletServiceEventKeys.INJECTED_HTTP_RESPONSE_HEADERS);
        // True at most once per name, because remove takes the name out and a second call returns
        // false. A missing set or a null name gives false.
        return injected != null && name != null && injected.remove(name.toLowerCase(Locale.ROOT));
    }
}
