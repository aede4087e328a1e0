/*
 * Gives an authenticated user's session a new id once. This happens only when the rule is on and
 * the request has a remote user and an existing session without the marker attribute. The
 * attributes are copied, the old session is invalidated, and a new one gets the copies plus the
 * marker. The current event and the first session rule are then told.
 */
package valvirel.core.servlet;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.session.SessionBackend;

/**
 * Session fixation protection: the first request of an authenticated user gets a new session id,
 * with the attributes of the old session.
 */
final class SessionHandle {

    void regenerateSessionID(final Object request) {
        if (!SessionBackend.getBackend().isRuleEnabled()) {
            return;
        }
        final ServletRequestAccess requests = ServletRequestAccess.get();
        if (requests.getRemoteUserOrNull(request) == null) {
            return;
        }
        // false keeps the lookup from creating a session; a request without one has nothing to
        // regenerate.
        final Object session = requests.getSessionOrNull(request, false);
        if (session == null) {
            return;
        }
        final HttpSessionAccess sessions = HttpSessionAccess.get();
        final String marker = SessionBackend.getSessionIdRegeneratedAttributeName();
        // The marker on the session means its id was already regenerated, so later requests return
        // here and the id changes only once.
        if (SessionBackend.getSessionIdRegeneratedAttributeValue().equals(sessions.getAttribute(session, marker))) {
            return;
        }

        // The attributes are read into a map before invalidate, since the old session is gone
        // afterwards.
        final Map<String, Object> attributes = new HashMap<>();
        for (final Enumeration<?> names = sessions.getAttributeNames(session); names.hasMoreElements(); ) {
            final String name = (String) names.nextElement();
            attributes.put(name, sessions.getAttribute(session, name));
        }
        final String oldId = sessions.getId(session);
        sessions.invalidate(session);
        final Object newSession = requests.getSessionOrNull(request, true);
        for (final Map.Entry<String, Object> attribute : attributes.entrySet()) {
            sessions.setAttribute(newSession, attribute.getKey(), attribute.getValue());
        }
        sessions.setAttribute(newSession, marker, SessionBackend.getSessionIdRegeneratedAttributeValue());

        // The event, if there is one, is updated so that it carries the new id rather than oldId.
        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (event != null) {
            ServletServiceEvent.setHttpSessionID(event, sessions.getId(newSession));
        }
        final List<Rule> rules = RuleSet.getRuleSet(RuleType.SESSION_PROTECT).getAllRules();
        if (!rules.isEmpty()) {
            rules.get(0).logEvent("Session ID " + oldId + " regenerated");
        }
    }
}
