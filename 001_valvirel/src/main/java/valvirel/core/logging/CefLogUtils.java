/*
 * Fills a CefEvent with context: HTTP request data from the current servlet event and the current
 * call stack. It also merges several taint records into one summary, combining the extension
 * values per key into a comma-separated, CSV-quoted value. The merged result comes back as
 * CefExtensionValue pairs for the caller to append.
 */
package valvirel.core.logging;

import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.jaf.TraceLogThrowable;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintData;
import valvirel.core.utils.StringUtils;

public final class CefLogUtils {

    private static final String STACKTRACE_DELIMITER = "\n";

    /**
     * <p>Get the current HTTP request and get as much data from it as possible.
     * If no HTTP request is found, don't write any data.</p>
     */
    public static void writeHttpMetadataExtensions(final CefEvent event) {

        ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();

        if (currentEvent == null) {
            return;
        }

        // Any failure while reading request data is logged and swallowed, so extensions added
        // before the failure stay on the event.
        try {

            String requestUri = ServletServiceEvent.getCurrentHttpRequestURI(currentEvent);
            String httpRemoteUser = ServletServiceEvent.getCurrentRequestRemoteUser(currentEvent);
            String remoteIpAddress = ServletServiceEvent.getCurrentRequestRemoteIpAddress(currentEvent);
            String httpSessionId = ServletServiceEvent.getCurrentHttpSessionID(currentEvent);
            String httpCookies = ServletServiceEvent.getHttpCookiesCsv(currentEvent);

            // URI and remote IP are passed even when null, since addExtension drops null values.
            event.addExtension(Extensions.HTTP_REQUEST_URI, requestUri);
            event.addExtension(Extensions.REMOTE_IP_ADDRESS, remoteIpAddress);
            if (httpRemoteUser != null) {
                event.addExtension(Extensions.HTTP_REMOTE_USER, httpRemoteUser);
            }
            // The "Unknown" session placeholder and an empty cookie string are not written.
            if (httpSessionId != null && !httpSessionId.equals("Unknown")) {
                event.addExtension(Extensions.HTTP_SESSION_ID, httpSessionId);
            }
            if (httpCookies != null && httpCookies.length() != 0) {
                event.addExtension(Extensions.HTTP_COOKIES, httpCookies);
            }

        } catch (Throwable t) {
            VMLog.error(LogCategory.HTTP, "Failed to write HTTP metadata extensions", t);
        }
    }

    /**
     * Creates the value set on a key's first use; LinkedHashSet keeps first-seen order and ignores
     * repeated values.
     */
    private static void addExtensionToMap(HashMap<String, LinkedHashSet<String>> map, String key, String value) {
        LinkedHashSet<String> set = map.get(key);
        if (set == null) {
            set = new LinkedHashSet<String>(1);
            map.put(key, set);
        }
        set.add(value);
    }

    public static CefExtensionValue[] concatenateTaintDescriptions(TaintData[] taintData) {
    	// Null or empty input returns the shared empty array.
    	if(taintData == null || taintData.length == 0) {
    		return CefExtensionValue.EMPTY_ARRAY;
    	}
        // <extension name, SET of values>
        HashMap<String, LinkedHashSet<String>> collectedExtensions = new HashMap<String, LinkedHashSet<String>>();

        TaintData previousData = null;
        for (TaintData currentData : taintData) {
            // Skips nulls and a record that is the same object as the last one processed;
            // previousData is not updated on null, so A, null, A skips the second A, while A, B, A
            // processes A twice and the sets drop its repeats.
            if (currentData == previousData) {
                continue;
            } else if (currentData == null) {
                continue;
            }

            previousData = currentData;

            addExtensionToMap(collectedExtensions, Extensions.TAINT_SOURCE, currentData.source.name());

            for (CefExtensionValue eachToken : currentData.taintDescription.getExtensionValues()) {
                addExtensionToMap(collectedExtensions, eachToken.extension, eachToken.value);
            }
        }

        // Key order follows HashMap iteration, not input order, while values keep first-seen
        // order; e.g. sources X, Y, X give taintSource = X,Y.
        Set<String> extensionKeys = collectedExtensions.keySet();
        List<CefExtensionValue> outputToken = new ArrayList<CefExtensionValue>(extensionKeys.size());

        for (String eachKey : extensionKeys) {
            Set<String> values = collectedExtensions.get(eachKey);

            String[] commaSeparatedValues = new String[values.size()];
            int i = 0;
            for (String eachValue : values) {
                // Each value is CSV-encoded before joining, so a value containing a comma stays
                // one field.
                commaSeparatedValues[i++] = encodeSpecialCharacters(eachValue);
            }

            outputToken.add(new CefExtensionValue(eachKey, StringUtils.join(commaSeparatedValues, ",")));
        }

        return outputToken.toArray(new CefExtensionValue[outputToken.size()]);
    }

    /**
     * Doubles quotes, and wraps the token in quotes if it held a quote, comma or newline; e.g. a"b
     * becomes "a""b", a,b becomes "a,b", and ab is unchanged. token must be non-null.
     */
    public static String encodeSpecialCharacters(String token) {
        boolean containsSpecialChar = false;

        if (token.contains("\"")) {
            token = token.replace("\"", "\"\"");
            containsSpecialChar = true;
        }

        if (token.contains(",") || token.contains("\n")) {
            containsSpecialChar = true;
        }

        if (containsSpecialChar) {
            return "\"" + token + "\"";
        } else {
            return token;
        }
    }

    public static void addStacktrace(CefEvent event) {
        // A new TraceLogThrowable captures the stack at this call; its frames are joined with
        // newlines, which writeCEFExtValue later escapes.
        TraceLogThrowable traceThrowable = new TraceLogThrowable();

        String stacktraceJoined = StringUtils.join(traceThrowable.getStackTrace(), STACKTRACE_DELIMITER);
        event.addExtension(Extensions.STACKTRACE, stacktraceJoined);
    }
}
