package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

/**
 * These keys are set on the current event for which these are exposed by the {@link ServletServiceEvent} API.
 */
@Inaccessible
public enum ServletServiceEventKeys {
    /**
     * This key indicates the current servlet response object.
     */
    SERVLET_RESPONSE,
    /**
     * This key indicates the current HTTP request URI.
     */
    HTTP_REQUEST_URI,
    /**
     * This key indicates the request server name.
     */
    REQUEST_SERVER_NAME,
    /**
     * This key indicates the request local IP address.
     */
    REQUEST_LOCAL_IP_ADDRESS,
    /**
     * This key indicates the request local port.
     */
    REQUEST_LOCAL_PORT,
    /**
     * This key indicates the local name.
     */
    LOCAL_NAME,
    /**
     * This key indicates the remote IP address of the request.
     */
    REQUEST_REMOTE_IP_ADDRESS,
    /**
     * This key indicates the remote user of the request.
     */
    REQUEST_REMOTE_USER,
    /**
     * This key indicates the current HTTP session ID.
     */
    REQUEST_HTTP_SESSION_ID,
    /**
     * This key indicates the full HTTP cookie request data in a comma separated format.
     */
    REQUEST_HTTP_COOKIES_CSV,
    /**
     * This key indicates whether the servlet request is a HTTP servlet request or not.
     */
    IS_HTTP_REQUEST,
    /**
     * This key indicates some HTTP response headers are injected by the security agent if they were not available in
     * the original response.
     */
    INJECTED_HTTP_RESPONSE_HEADERS,
    /**
     * This key indicates the taint description of an servlet interface call.
     */
    SERVLET_REQUEST_TAINT_DESCRIPTION,
    /**
     * This key is set when a CSRF origin validation fails.
     */
    CSRF_ORIGIN_VALIDATION_FAILED
}
