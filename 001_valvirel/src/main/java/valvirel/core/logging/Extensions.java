/*
 * Holds the extension key strings written into CEF events, shared by CefEvent, CefLogUtils and
 * callers that add extensions. The class is abstract and has only constants, so it is used
 * statically. The nested Outcome class holds the two values for the outcome key.
 */
package valvirel.core.logging;

public abstract class Extensions {

    /**
     * CefEvent also writes this key among its mandatory extensions when the user set the agent
     * name flag.
     */
    public static final String AGENT_NAME = "agentName";
    public static final String ACTION = "act";
    public static final String MESSAGE = "msg";
    public static final String OUTCOME = "outcome";
    
    public static final String ATTRIBUTE = "attribute";
    public static final String COMMAND_LINE = "commandLine";
    
    public static final String CLASS_NAME = "className";
    public static final String DATABASE_VENDOR = "databaseVendor";
    public static final String HOSTNAME = "hostname";
    public static final String PATH = "path";
    
    public static final String LOCAL_IP_ADDRESS = "localIpAddress";
    public static final String LOCAL_NAME = "localName";
    public static final String LOCAL_PORT = "localPort";
    public static final String REMOTE_IP_ADDRESS = "remoteIpAddress";
    public static final String REMOTE_PORT = "remotePort";
    public static final String SUPPORTED_PROTOCOLS = "supportedProtocols";
    public static final String PAYLOAD = "payload";
    public static final String REASON = "reason";
        
    /**
     * Its value is the newline-joined stack built by CefLogUtils.addStacktrace.
     */
    public static final String STACKTRACE = "stacktrace";
    public static final String TAINT_DATA_DESCRIPTION = "taintData";
    /**
     * Receives the merged, comma-separated source names from
     * CefLogUtils.concatenateTaintDescriptions.
     */
    public static final String TAINT_SOURCE = "taintSource";
	
    public static final String BYTES_LIMIT = "bytesLimit";
    public static final String BYTES_READ = "bytesRead";
    public static final String LIMIT = "limit";
    public static final String METHOD_NAME = "methodName";
    
    /**
     * Package-private: only CefEvent adds these, through the path that skips the redaction check;
     * rt holds the construction time.
     */
    static final String EVENT_TRIGGERED_TIME = "rt";
    static final String DEVICE_HOSTNAME = "dvchost";
    static final String PROCESS_ID = "procid";
    static final String NODE_ID = "nodeid";
    
    public static final String VALIDATION_RULE = "validationRule";
    public static final String VALUE = "value";
    
    public static final String REDIRECT_LOCATION = "redirectLocation";
    public static final String SERVER_NAME = "serverName";
    public static final String COMPONENT_TYPE = "componentType";
    public static final String COMPONENT_NAME = "componentName";
    public static final String COMPONENT_VALUE = "componentValue";
    public static final String HTTP_REQUEST_URI = "httpRequestUri";
    public static final String HTTP_SESSION_ID = "httpSessionId";
    public static final String HTTP_REMOTE_USER = "httpRemoteUser";
    /**
     * CefLogUtils writes this only when the cookie string is non-empty.
     */
    public static final String HTTP_COOKIES = "httpCookies";
    public static final String HTTP_HEADERS_ORIGIN = "httpHeadersOrigin";
    public static final String HTTP_HEADERS_TARGET = "httpHeadersTarget";
    public static final String HTTP_HEADER_NAME = "httpHeaderName";

    /**
     * The deprecated CefEvent constructor adds this when an app version is given, and redaction
     * can still drop it.
     */
    public static final String APP_VERSION = "appVersion";

    public static abstract class Outcome {
        public static final String SUCCESS = "success";
        public static final String FAILURE = "failure";
    }

}
