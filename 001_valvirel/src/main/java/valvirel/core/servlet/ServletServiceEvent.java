package valvirel.core.servlet;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintDescription;

/**
 * ServletServiceEvent is a servlet interface with the ThreadEvent API that is used in core traps.
 * This API is designed for servlet specifically so that protection and data flow traps can set and retrieve data.
 */
@Inaccessible
public final class ServletServiceEvent {
    /**
     * The singleton cache instance.
     */
    private static final ThreadEventCache EVENTS = new ThreadEventCache();

    /**
     * Starts an event and returns the current event.
     *
     * @return the started event
     */
    public static ThreadEvent startEvent() {
        // Events come from one static cache shared by every caller of this class.
        return EVENTS.startEvent();
    }

    /**
     * Ends the current active event.
     */
    public static void endCurrentEvent() {
        final ThreadEvent curEvent = getCurrentEvent();
        // Does nothing when there is no current event.
        if (curEvent != null) {
            curEvent.endEvent();
        }
    }

    /**
     * Gets the current event.
     *
     * @return the current event
     */
    public static ThreadEvent getCurrentEvent() {
        return EVENTS.getCurrentEvent();
    }

    /**
     * Get the current state value.
     *
     * @param id the key to look up
     * @return current state value
     */
    static Object getCurrentStateValue(final Object id) {
        // One key space per event holds both ServletServiceEventKeys constants and arbitrary
        // objects such as responses, writers and streams. Null means nothing is recorded, which
        // the trap callers take as not yet wrapped.
        return EVENTS.getCurrentStateValue(id);
    }

    /**
     * Attempt to replace the existing value associated with a previously retrieved key id with a given new value.
     *
     * @param id       the key to update
     * @param newValue the new value
     * @return the result reported by the event cache
     */
    static boolean setCurrentState(final Object id, final Object newValue) {
        // Used to map an original output to its replacement. The boolean result is ignored by
        // every caller in ServletResponseTraps.
        return EVENTS.setCurrentState(id, newValue);
    }

    /**
     * Attempt to remove the existing state associated with a previously retrieved key id.
     *
     * @param id the key to clear
     * @return the result reported by the event cache
     */
    public static boolean clearCurrentState(final Object id) {
        return EVENTS.clearCurrentState(id);
    }

    /**
     * Set the HTTP request URI on the current event.
     *
     * @param event     the current event
     * @param uriString the URI string
     */
    public static void setHttpRequestURI(final ThreadEvent event, final String uriString) {
        // Written to the given event, whereas the no-argument getters read the cache's current
        // event. The two agree only when the given event is the current one.
        event.setState(ServletServiceEventKeys.HTTP_REQUEST_URI, uriString);
    }

    /**
     * Get the HTTP request URI on the current event.
     *
     * @param event the current event
     * @return the URI string
     */
    public static String getCurrentHttpRequestURI(final ThreadEvent event) {
        return (String) event.getState(ServletServiceEventKeys.HTTP_REQUEST_URI);
    }

    /**
     * @return the current HTTP request URI
     */
    public static String getCurrentHttpRequestURI() {
        // Null when no URI is recorded; xssRuleForURIEnabled then reports false.
        return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.HTTP_REQUEST_URI);
    }

    /**
     * Set the HTTP session ID on the current event.
     *
     * @param event              the current event
     * @param requestedSessionId the session id
     */
    static void setHttpSessionID(final ThreadEvent event, final String requestedSessionId) {
        event.setState(ServletServiceEventKeys.REQUEST_HTTP_SESSION_ID, requestedSessionId);
    }

    /**
     * Get the HTTP session ID on the current event.
     *
     * @param event the current event
     * @return the session id
     */
    public static String getCurrentHttpSessionID(final ThreadEvent event) {
        return (String) event.getState(ServletServiceEventKeys.REQUEST_HTTP_SESSION_ID);
    }

    /**
     * Set the remote IP address on the current event.
     *
     * @param event    the current event
     * @param remoteIp the remote IP address
     */
    static void setRequestRemoteIpAddress(final ThreadEvent event, final String remoteIp) {
        event.setState(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS, remoteIp);
    }

    /**
     * Get the current remote IP address.
     *
     * @param event the current event
     * @return the remote IP address
     */
    public static String getCurrentRequestRemoteIpAddress(final ThreadEvent event) {
        return (String) event.getState(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS);
    }

    /**
     * Set the remote user name on the current event
     *
     * @param event      the current event
     * @param remoteUser the remote user
     */
    static void setRequestRemoteUser(final ThreadEvent event, final String remoteUser) {
        event.setState(ServletServiceEventKeys.REQUEST_REMOTE_USER, remoteUser);
    }

    /**
     * Get the remote user on the current event.
     *
     * @param event the current event
     * @return the remote user
     */
    public static String getCurrentRequestRemoteUser(final ThreadEvent event) {
        return (String) event.getState(ServletServiceEventKeys.REQUEST_REMOTE_USER);
    }

    /**
     * Set the servlet response on the current event.
     *
     * @param event           the current event
     * @param servletResponse the servlet response
     */
    static void setServletResponse(final ThreadEvent event, final Object servletResponse) {
        event.setState(ServletServiceEventKeys.SERVLET_RESPONSE, servletResponse);
    }

    /**
     * @return the current servlet response
     */
    public static Object getCurrentServletResponse() {
        return EVENTS.getCurrentStateValue(ServletServiceEventKeys.SERVLET_RESPONSE);
    }

    /**
     * Set the local IP address on the current event.
     *
     * @param event        the current event
     * @param localAddress the request local address
     */
    static void setRequestLocalAddress(final ThreadEvent event, final String localAddress) {
        event.setState(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS, localAddress);
    }

    /**
     * @return the current request local address
     */
    static String getCurrentRequestLocalAddress() {
        return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS);
    }

    /**
     * Set the local name on the current event.
     *
     * @param event     the current event
     * @param localName the local name
     */
    static void setLocalName(final ThreadEvent event, final String localName) {
        event.setState(ServletServiceEventKeys.LOCAL_NAME, localName);
    }

    /**
     * @return the current local name
     */
    static String getCurrentLocalName() {
        return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.LOCAL_NAME);
    }

    /**
     * Set the server name on the current event.
     *
     * @param event      the current event
     * @param serverName the server name
     */
    static void setServerName(final ThreadEvent event, final String serverName) {
        event.setState(ServletServiceEventKeys.REQUEST_SERVER_NAME, serverName);
    }

    /**
     * Get the current server name.
     *
     * @return the server name
     */
    static String getCurrentServerName() {
        return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.REQUEST_SERVER_NAME);
    }

    /**
     * Specifies if a servlet is a HTTP servlet or not.
     *
     * @param event         the current event
     * @param isHttpRequest {@code true} if this request is a HTTP request.
     */
    static void seenHttpServletRequest(final ThreadEvent event, final boolean isHttpRequest) {
        event.setState(ServletServiceEventKeys.IS_HTTP_REQUEST, isHttpRequest);
    }

    /**
     * Check if the current request is a HTTP servlet.
     *
     * @param event the current event
     */
    static boolean isHttpServletRequest(final ThreadEvent event) {
        // Compared by identity with Boolean.TRUE: a missing key, Boolean.FALSE or any other object
        // counts as false.
        return event.getState(ServletServiceEventKeys.IS_HTTP_REQUEST) == Boolean.TRUE;
    }

    /**
     * Sets the HTTP Request Cookies in CSV format.
     *
     * @param event              the current event
     * @param cookiesCommaString the cookie request in CSV format
     */
    static void setHttpCookiesCsv(final ThreadEvent event, final String cookiesCommaString) {
        event.setState(ServletServiceEventKeys.REQUEST_HTTP_COOKIES_CSV, cookiesCommaString);
    }

    /**
     * Gets the HTTP Request Cookies in CSV format.
     *
     * @param event the current event
     * @return the HTTP Request Cookies in CSV format
     */
    public static String getHttpCookiesCsv(final ThreadEvent event) {
        return (String) event.getState(ServletServiceEventKeys.REQUEST_HTTP_COOKIES_CSV);
    }

    /**
     * Stores the request's taint description on the given event; getTaintDesciption reads it back
     * from the same key.
     */
    static void setTaintDescription(final ThreadEvent event, final TaintDescription taintDescription) {
        event.setState(ServletServiceEventKeys.SERVLET_REQUEST_TAINT_DESCRIPTION, taintDescription);
    }

    static TaintDescription getTaintDesciption(final ThreadEvent event) {
        return (TaintDescription) event.getState(ServletServiceEventKeys.SERVLET_REQUEST_TAINT_DESCRIPTION);
    }

    /**
     * This sets the flag only to TRUE; the setters here never reset it to false.
     */
    static void csrfOriginValidationFailed(final ThreadEvent event) {
        event.setState(ServletServiceEventKeys.CSRF_ORIGIN_VALIDATION_FAILED, Boolean.TRUE);
    }

    static boolean hasCSRFOriginValidationFailed() {
        // Any non-null value counts as failed, and it is read from the current event rather than
        // from a given one.
        return EVENTS.getCurrentStateValue(ServletServiceEventKeys.CSRF_ORIGIN_VALIDATION_FAILED) != null;
    }

    /**
     * @return {@code true} if taint tracking is enabled or any HTTP rules are configured
     */
    static boolean shouldSetHttpRequestMetadata() {
        // A missing or empty HTTP rule store leaves the answer to taint tracking alone.
        final HttpRuleStorage httpRuleStorage = (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);
        return (TaintBackend.isTaintingEnabled() || ((httpRuleStorage != null) && !httpRuleStorage.isEmpty()));
    }

    /**
     * Extract the current taint description.
     *
     * @return the current taint description
     */
    public static TaintDescription extractTaintDescription() {
        final ThreadEvent event = EVENTS.getCurrentEvent();
        // With no current event, the shared EMPTY description is returned, never null.
        if (event == null) {
            return TaintDescription.EMPTY;
        } else {
            return TaintDescription.fromServletThreadEvent(event);
        }
    }
}
