/*
 * Intercepts servlet and filter dispatch and the `ServletRequest` accessors, so that each HTTP
 * request runs inside a `ThreadEvent` and is checked by CSRF and input-validation rules. All
 * user-controlled data the application reads is validated, sanitized and tainted first. `doFilter`
 * and `servletService` both funnel into `processServletRequest`, which starts the event, records
 * request state, runs the security actions, and only then calls the real `doFilter` or `service`;
 * the event is ended in a finally block. The accessor traps run later, while the application
 * handles the request. They share static handles: the CSRF origin failure flag hides parameters
 * and cookies, `HttpRuleBackend` validates, `Sanitizer` may hide values and `tainter` marks what
 * is returned. Inside each trap the order is validation, then sanitization, then tainting.
 */
package valvirel.core.servlet;

import drlvm.misc.BuildInfo;
import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.CookieAccess;
import valvirel.core.access.FilterAccess;
import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.access.ServletAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.csrf.CsrfStpBackend;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.utils.CollectionsUtils;
import valvirel.core.utils.StringUtils;

/**
 * Hooks for taking control of {@code ServletRequest} methods.
 */
@Inaccessible
public final class ServletRequestTraps {

    /**
     * Read once at class initialization; it gates only the debug log for unexpected map entry
     * types in `getParameterMap`.
     */
    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

    /**
     * Used only by the log in `getSession` that reports a failed session-id update.
     */
    private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;

    /**
     * Shared by every thread. `performSecurityActions` validates and sets tokens per request, and
     * `getSession` binds tokens to sessions. The field is package-private and not final, so code
     * in this package can reassign it.
     */
    static CsrfStpHandle csrfStpHandle = new CsrfStpHandle(new CsrfStpBackend());

    // handle Origin header and Referer for CSRF Protection
    static CSRFOriginsHandle csrfOriginsHandle = new CSRFOriginsHandle();

    /**
     * Applied once per HTTP request in `performSecurityActions`, after both CSRF checks.
     */
    private static final HeaderHandle HEADER_HANDLE = new HeaderHandle();

    /**
     * Used for every HTTP request that passes the CSRF token check, even when there is no current
     * event.
     */
    private static final SessionHandle SESSION_HANDLE = new SessionHandle();

    /**
     * Taints every value returned by the accessor traps and every element added to
     * `TaintedArrayList`. Package-private and not final, like `csrfStpHandle`.
     */
    static Tainter tainter = new Tainter(TaintSource.SERVLET);

    /**
     * Marks cookie objects returned by `getCookies`, after any cookie validation.
     */
    private static final CookieTainter COOKIE_TAINTER = new CookieTainter();

    /**
     * Fails with a bare `NullPointerException` before any work is done, so no event state or
     * validation is touched for a null target.
     */
    private static void checkNull(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Trap for `Filter.doFilter`. The `true` flag makes the real call go through `FilterAccess`
     * with the given chain.
     */
    public static void doFilter(Object filter, Object request, Object
            response, Object filterChain) throws Exception, IOException {
        boolean isFilter = true;
        processServletRequest(filter, request, response, filterChain, isFilter);
    }

    /**
     * Trap for `Servlet.service`. No chain exists, so `null` is passed and never used on the
     * servlet branch.
     */
    public static void servletService(Object servlet, Object request, Object
            response) throws Exception, IOException {
        boolean isFilter = false;
        processServletRequest(servlet, request, response, null, isFilter);
    }

    private static void processServletRequest(Object filterOrServlet, Object request, Object
            response, Object chain, boolean isFilter) throws Exception, IOException {
        // A null target throws here, before an event is started, so there is nothing to end.
        checkNull(filterOrServlet);
        // Both types are checked before the event starts; the security rules run only when the
        // request and the response are both HTTP types.
        boolean isHttpRequest = ServletRequestAccess.get().isHttpServletRequest(request);
        boolean isHttpResponse = ServletResponseAccess.get().isHttpServletResponse(response);

        // Every path from here, including an exception thrown by the application's servlet or
        // filter, reaches `endEvent` in the finally block.
        ThreadEvent currentEvent = ServletServiceEvent.startEvent();
        try {
            // Avoid performing the following CRS (ARMR) related actions on non-HTTP requests and responses
            boolean isHttpRequestAllowed = true;

            // For non-HTTP pairs the flag stays `true`, so they go straight to the servlet with no
            // CSRF, header or session handling.
            if (isHttpRequest && isHttpResponse) {
                isHttpRequestAllowed = isHttpRequestAllowed(filterOrServlet, request, response, currentEvent);
            }

            // When this is false (a discarded HTTP method or a failed CSRF token check), the
            // application's servlet or filter never runs for this request.
            if (isHttpRequestAllowed) {
                // Single call site for doFilter/service so the event is always ended in the finally block
                invokeServletOrFilter(filterOrServlet, request, response, chain, isFilter);
            }
        } finally {
            // Ends the event started above even when dispatch throws, so the event never outlives
            // this request.
            ThreadEvent.endEvent(currentEvent);
        }
    }

    /**
     * Determine if the HTTP request is allowed.
     *
     * @param filterOrServlet A filter or servlet command object that is processing the input request.
     * @param request         The request object that contains the request the client has made of the servlet.
     * @param response        The ServletResponse object that contains the response the servlet sends to the client.
     * @param currentEvent    The {@code ThreadEvent}.
     * @return {@code true} if the request should be processed, {@code false} otherwise.
     */
    private static boolean isHttpRequestAllowed(Object filterOrServlet, Object request, Object
            response, ThreadEvent currentEvent) throws Exception, IOException {
        // Fails open. Any `Throwable` from recording state or from the security actions is
        // reported to the self-test when enabled, then execution falls through and returns `true`,
        // so the request still proceeds.
        try {
            // The servlet of the response, for setContentLength's default-servlet check.
            ServletServiceEvent.setCurrentState(response, filterOrServlet);
            // Runs before the security actions, so the event already holds the response, the URI
            // and the addresses when they run.
            setHttpSecurityStates(request, response);
            return performSecurityActions(currentEvent, request, response);
        } catch (Throwable t) {
            // Servlet rule BIST
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }
        // Reached only after a caught `Throwable`; a normal pass returns the result of
        // `performSecurityActions` directly.
        return true;
    }

    /**
     * Single dispatch point. The filter branch passes the chain on; the servlet branch ignores it.
     */
    static void invokeServletOrFilter(Object filterOrServlet, Object request, Object response, Object chain, boolean isFilter) throws Exception, IOException {
        // Call 'doFilter' if this is a Filter otherwise call 'service'
        if (isFilter) {
            FilterAccess.get().doFilter(filterOrServlet, request, response, chain);
        } else {
            ServletAccess.get().service(filterOrServlet, request, response);
        }
    }

    /**
     * Sets the HTTP security states in the current thread.
     *
     * @param request  Servlet request
     * @param response Servlet response
     */
    private static void setHttpSecurityStates(Object request, Object response) {
        // Has its own catch, so a failure while recording state is swallowed and
        // `performSecurityActions` still runs afterwards.
        try {
            // Record security related data in the current event
            ThreadEvent ev = ServletServiceEvent.getCurrentEvent();
            // Reads the event from `ServletServiceEvent` rather than taking it as a parameter; it
            // is the event started in `processServletRequest`.
            ServletServiceEvent.setServletResponse(ev, response);
            ServletServiceEvent.setHttpRequestURI(ev, ServletRequestAccess.get().getRequestURI(request));
            ServletServiceEvent.setRequestLocalAddress(ev, ServletRequestAccess.get().getLocalAddr(request));
            ServletServiceEvent.setLocalName(ev, ServletRequestAccess.get().getLocalName(request));
            ServletServiceEvent.setServerName(ev, ServletRequestAccess.get().getServerName(request));

            // Remote address, user, session id and cookies are gathered only when this flag is
            // set, so the extra request lookups are skipped otherwise.
            if (ServletServiceEvent.shouldSetHttpRequestMetadata()) {
                ServletServiceEvent.setRequestRemoteIpAddress(ev,
                        ServletRequestAccess.get().getRemoteAddr(request));
                ServletServiceEvent.setRequestRemoteUser(ev,
                        ServletRequestAccess.get().getRemoteUserOrNull(request));
                // `getHttpSessionId` asks with create=false, so recording metadata never creates a
                // session. With no session yet, "Unknown" is stored until `getSession` sees a new
                // one.
                ServletServiceEvent.setHttpSessionID(ev, getHttpSessionId(request));
                ServletServiceEvent.seenHttpServletRequest(ev,
                        ServletRequestAccess.get().isHttpServletRequest(request));
                // Reads cookies straight from the request, not through the `getCookies` trap, so
                // origin-failure hiding and cookie validation do not apply to this log value.
                ServletServiceEvent.setHttpCookiesCsv(ev, encodeHttpCookiesToCsv(request));
            }
        } catch (Throwable t) {
            // Servlet rule BIST
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }
    }

    /**
     * Overload that fetches the raw cookie array and hands it to the array form below.
     */
    static String encodeHttpCookiesToCsv(Object request) {
        return encodeHttpCookiesToCsv(ServletRequestAccess.get().getCookies(request));
    }

    /**
     * Null or empty input gives "". For example, cookies a=1, null, b=2 become "a=1,b=2": null
     * entries are skipped, and each name=value pair is encoded on its own before the commas are
     * added, so the separators are never encoded.
     */
    static String encodeHttpCookiesToCsv(Object[] cookies) {
        if (cookies == null || cookies.length == 0) {
            return "";
        }

        // Capacity matches the array length; skipped nulls only leave it underused.
        ArrayList<String> cookieNameValuePairs = new ArrayList<String>(cookies.length);
        CookieAccess cookieAccess = CookieAccess.get();
        for (Object cookie : cookies) {
            if (cookie != null) {
                cookieNameValuePairs.add(CefLogUtils.encodeSpecialCharacters(cookieAccess.getName(cookie) + '=' + cookieAccess.getValue(cookie)));
            }
        }

        return StringUtils.join(cookieNameValuePairs, ",");
    }

    /**
     * Returns the HTTP session ID for the current request.
     *
     * @param request the current servlet request.
     * @return the HTTP session ID, or "Unknown" if it can not be determined.
     */
    private static String getHttpSessionId(Object request) {
        // Passes create=false, so asking for the id never starts a session.
        try {
            Object currentSession = ServletRequestAccess.get().getSessionOrNull(request, false);
            if (currentSession == null) {
                // "Unknown" covers both no session and any failure below; callers cannot tell the
                // two apart.
                return "Unknown";
            }
            return HttpSessionAccess.get().getId(currentSession);
        } catch (Throwable e) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(e);
            }
            return "Unknown";
        }
    }

    /**
     * Performs the security actions: set HTTP response headers and CSRF protection.
     *
     * @param currentEvent The {@code ThreadEvent}.
     * @param request      The {@code ServletRequest}.
     * @param response     The {@code ServletResponse}.
     * @return {@code true} if the request should be processed, {@code false} otherwise.
     */
    private static boolean performSecurityActions(ThreadEvent currentEvent, Object request, Object
            response) {
        // Perform the following CRS (ARMR) related actions only if request event is available
        if (null != currentEvent) {
            // The method is needed later for the origin check; it comes from one of the two
            // branches below.
            String httpMethod;
            if (HttpRuleBackend.isInputValidationEnabled()) {
                // Goes through the `getMethod` trap, so the value is checked by
                // `HttpRuleBackend.validateMethod`. A null or empty result means the request is
                // dropped before either CSRF check runs.
                httpMethod = getMethod(request);
                if (StringUtils.isNullOrEmpty(httpMethod)) {
                    // request was discarded
                    return false;
                }
            } else {
                // With validation off, the raw method is used as is, even if it is null.
                httpMethod = ServletRequestAccess.get().getMethod(request);
            }

            // CSRF Secure Token Pattern layer
            if (!csrfStpHandle.validateAndSetCSRFTokens(request, response)) {
                // Return false to abort the servlet request
                return false;
            }

            // Origin header and Referer for CSRF Protection
            if (!csrfOriginsHandle.hasValidOrigin(request, httpMethod)) {
                // Flag the failure so that cookie headers are withheld
                ServletServiceEvent.csrfOriginValidationFailed(currentEvent);
            }

            // HTTP response headers filter
            HEADER_HANDLE.setHttpResponseHeaders(response, currentEvent);
        }

        // Runs for every HTTP request that reaches this point, including when `currentEvent` is
        // null and all the checks above were skipped.
        SESSION_HANDLE.regenerateSessionID(request);

        // Also returned when there is no event, so such requests are never blocked here.
        return true;
    }

    /**
     * Order: origin-failure check, then validation, then sanitization, then tainting of whatever
     * value remains.
     */
    public static String getParameter(Object req, String paramName) {
        checkNull(req);

        // Once the origin check has failed, every parameter reads as null, as if it had not been
        // sent.
        if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
            return null;
        }

        String paramValue = ServletRequestAccess.get().getParameterOrNull(req, paramName);
        // Validation runs first because it may alter the value that the sanitizer then inspects.
        paramValue = HttpRuleBackend.validateParameter(paramName, paramValue);

        // Sanitization layer
        if (Sanitizer.isSanitizationEnabled()) {
            final String paramMsg = Sanitizer.LoggingDetails.requestParameter(paramName);
            // Only an ATTACK result hides the value. Any other result keeps the validated value
            // and lets it continue to tainting.
            if (Sanitizer.logAndSanitize(paramValue, new Sanitizer.LoggingDetails(paramMsg), ServletServiceEvent.getCurrentHttpRequestURI()) == Sanitizer.SanitizerResult.ATTACK) {
                // Attack detected in value of this parameter so hide it
                return null;
            }
        }

        // Tainting is applied last, to the final value that is returned.
        return tainter.taintParameter(paramValue);
    }

    /**
     * Returns a map of parameter names that have been validated, sanitized and tainted.
     * If the original map is {@code null} or empty, it is returned as is.
     * <p/>
     * A taint exception will result if a tainted request parameter in the returned
     * map is used with dangerous methods.  If neither input validation, sanitization nor
     * taint checking is configured, the original map is returned.
     * <p/>
     * If sanitization is configured and a sanitization violation is detected
     * for a request parameter, that parameter name will not appear in the map.
     *
     * @param req Request
     * @return an unmodifiable map of parameter names to values if validation, sanitization
     * or taint checking is configured, otherwise the original map.
     */
    @KeepClassMember
    public static Object getParameterMap(Object req) {
        // Returns an empty map after an origin failure, null when the container gives null, and
        // the original map when it is empty or no layer is enabled.
        checkNull(req);

        if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
            // An empty map, not null, so callers iterating the result keep working.
            return CollectionsAccess.get().emptyMap();
        }

        Object originalMap = ServletRequestAccess.get().getParameterMap(req);
        if (originalMap == null) {
            return null;
        }

        if (MapAccess.get().isEmpty(originalMap)) {
            // An empty map is returned as is, without copying or wrapping.
            return originalMap;
        }

        // Flags are read once before the loop, although sanitization is checked again for each
        // entry.
        final boolean taintingEnabled = tainter.isTaintingEnabled();
        boolean inputValidationEnabled = HttpRuleBackend.isInputValidationEnabled();
        final boolean sanitizerEnabledFlag = Sanitizer.isSanitizationEnabled();
        // With no layer enabled, the container's map is returned unchanged: neither copied nor
        // made unmodifiable.
        if (!taintingEnabled && !inputValidationEnabled && !sanitizerEnabledFlag) {
            // do not copy and taint the parameter map
            return originalMap;
        }

        // Sized like the original. Entries dropped by validation or sanitization are simply never
        // put, so the result can be smaller.
        Object resultMap = MapAccess.get().newHashMap(MapAccess.get().size(originalMap));
        Object iter = MapAccess.get().entrySetIterator(originalMap);
        while (IteratorAccess.get().hasNext(iter)) {
            Object entry = IteratorAccess.get().next(iter);
            Object key = MapEntryAccess.get().getKey(entry);
            Object value = MapEntryAccess.get().getValue(entry);
            // Only String-to-`String[]` entries are processed; other entries are copied unchanged
            // in the else branch.
            if (key instanceof String && (value instanceof String[])) {
                String keyStr = (String) key;
                String[] values = (String[]) value;

                // input validation layer has to be before sanitization:
                // validation action might alter the request parameter values
                if (inputValidationEnabled) {
                    // Validation may replace the values. A null result drops the whole parameter
                    // name from the result.
                    values = HttpRuleBackend.validateParameter(keyStr, values);
                    // this parameter was discarded by input validation layer
                    if (values == null) {
                        continue;
                    }
                }

                // Sanitization layer
                if (Sanitizer.isSanitizationEnabled()) {
                    final String paramMsg = Sanitizer.LoggingDetails.requestParameterMap(keyStr);
                    // An ATTACK verdict on any of the values drops the entire entry, not just the
                    // offending value.
                    if (Sanitizer.logAndSanitize(values, new Sanitizer.LoggingDetails(paramMsg), ServletServiceEvent.getCurrentHttpRequestURI()) == Sanitizer.SanitizerResult.ATTACK) {
                        // Attack detected in value of this parameter so remove it from the resulting map
                        continue;
                    }
                }

                // Taint layer
                if (taintingEnabled) {
                    // Tainting runs on the values that survived validation and sanitization.
                    values = tainter.taintParameters(values);
                }

                MapAccess.get().put(resultMap, keyStr, values);
            } else {
                if (DEBUG_BUILD) {
                    // Logged only in debug builds; the entry is still copied through without any
                    // checks.
                    VMLog.debug(LogCategory.SERVLET, "Unknown type in getParameterMap()" + ".Map element was not validated nor tainted.");
                }
                MapAccess.get().put(resultMap, key, value);
            }
        }
        // Made unmodifiable, so callers cannot put back parameters that were removed.
        return CollectionsAccess.get().unmodifiableMap(resultMap);
    }


    /**
     * Order matches `getParameter`, but here each layer runs only when its flag is enabled.
     */
    public static String[] getParameterValues(Object req, String paramName) {
        checkNull(req);

        if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
            // After an origin failure this returns null, the same as for an absent parameter.
            return null;
        }

        String[] paramValues = ServletRequestAccess.get().getParameterValues(req, paramName);
        // A null or empty array is returned unchanged, skipping every layer.
        if (paramValues == null || paramValues.length == 0) {
            return paramValues;
        }

        if (HttpRuleBackend.isInputValidationEnabled()) {
            paramValues = HttpRuleBackend.validateParameter(paramName, paramValues);
        }

        // Sanitization layer
        if (Sanitizer.isSanitizationEnabled()) {
            final String paramMsg = Sanitizer.LoggingDetails.requestParameterValues(paramName);
            // An ATTACK verdict hides all values of the parameter, not just the flagged one.
            if (Sanitizer.logAndSanitize(paramValues, new Sanitizer.LoggingDetails(paramMsg), ServletServiceEvent.getCurrentHttpRequestURI()) == Sanitizer.SanitizerResult.ATTACK) {
                // Attack detected in value of this parameter so hide it
                return null;
            }
        }

        if (tainter.isTaintingEnabled()) {
            // With tainting off, the validated and sanitized array is returned as is.
            return tainter.taintParameters(paramValues);
        }

        return paramValues;
    }

    /**
     * Sanitization alone does not filter names here; only validation and tainting change the
     * result.
     */
    public static Enumeration<String> getParameterNames(final Object req) {
        checkNull(req);

        if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
            // After an origin failure this returns an empty enumeration rather than null.
            return CollectionsUtils.emptyEnumeration();
        }

        Enumeration<String> enumeration = ServletRequestAccess.get().getParameterNames(req);
        if (enumeration == null || !enumeration.hasMoreElements()) {
            // A null or empty enumeration is returned untouched.
            return enumeration;
        }

        boolean taintingEnabled = tainter.isTaintingEnabled();
        boolean inputValidationEnabled = HttpRuleBackend.isInputValidationEnabled();
        if (!taintingEnabled && !inputValidationEnabled) {
            return enumeration;
        }

        ArrayList<String> tainedArrayList;
        if (inputValidationEnabled) {
            // This `add` override keeps a name only if `getParameter` returns non-null for it,
            // which applies the origin check, validation and the sanitizer. For example, names
            // `id` and `q`, where `q`'s value is judged an ATTACK, yield only a tainted `id`.
            tainedArrayList = new ArrayList<String>() {

                @SuppressWarnings("hiding")
                @Override
                public boolean add(String paramName) {
                    if (getParameter(req, paramName) != null) {
                        return super.add(tainter.taintParameter(paramName));
                    }
                    return false;
                }
            };
        } else {
            // With tainting only, every name is kept and tainted by `TaintedArrayList.add`.
            tainedArrayList = new TaintedArrayList();
        }

        while (enumeration.hasMoreElements()) {
            // All additions go through the overridden `add`; its boolean result is ignored, so
            // rejected names simply vanish.
            tainedArrayList.add(enumeration.nextElement());
        }

        // The enumeration is built over the filtered list, so it no longer reflects the
        // container's enumeration.
        return Collections.enumeration(tainedArrayList);
    }

    /**
     * Has no null check. The stream itself is always returned unchanged; only side effects depend
     * on sanitization and on a current event.
     */
    public static Object getInputStream(Object request) {
        ServletRequestAccess servletRequestAccess = ServletRequestAccess.get();
        InputStream wrappedInputStream = (InputStream) servletRequestAccess.getInputStream(request);

        if (Sanitizer.isSanitizationEnabled()) {
            ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
            if (currentEvent == null) {
                // Outside a request event, the stream is not registered and no state is recorded.
                return wrappedInputStream;
            }
            // Registers the stream so multipart form data read through it can be handled under
            // sanitization.
            MultipartFormDataUtil.register(wrappedInputStream);

            final String requestURI = servletRequestAccess.getRequestURI(request);
            // Stores these values directly on the event; the URI is read again here rather than
            // taken from earlier state.
            currentEvent.setState(ServletServiceEventKeys.HTTP_REQUEST_URI, requestURI);
            String remoteAddr = servletRequestAccess.getRemoteAddr(request);
            currentEvent.setState(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS, remoteAddr);
            String localAddr = servletRequestAccess.getLocalAddr(request);
            currentEvent.setState(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS, localAddr);
            int localPort = servletRequestAccess.getLocalPort(request);
            // The port is stored as text, for example 8080 becomes "8080".
            currentEvent.setState(ServletServiceEventKeys.REQUEST_LOCAL_PORT, String.valueOf(localPort));
        }

        return wrappedInputStream;
    }

    /**
     * Returns the container's session unchanged; the extra work only binds CSRF tokens and updates
     * the event's session id.
     */
    public static Object getSession(Object request, boolean create) {
        checkNull(request);

        Object httpSession = ServletRequestAccess.get().getSessionOrNull(request, create);

        if (httpSession == null) {
            // This may return null, if create is false and a session does not exist.
            return null;
        }

        try {
            // Binding runs only when the CSRF token rule is enabled. A failure is logged at debug
            // level and the session is still returned.
            if (csrfStpHandle.isRuleEnabled()) {
                csrfStpHandle.bindCSRFTokensToSession(httpSession);
            }
        } catch (Throwable t) {
            VMLog.debug(LogCategory.CSRF_STP, "Failed to bind the CSRF tokens to the HTTP session");
            VMLog.debug(t);
        }

        // All we need to know here is if the HttpSession that is being returned is a new session (new=true) or
        // it is an existing session (new=false) and if it is a new session, then to update the event information
        // with the id value from the current session.
        try {
            // Only a new session updates the event, replacing the "Unknown" stored earlier when no
            // session existed at the start of the request.
            if (HttpSessionAccess.get().isNew(httpSession)) {
                final ThreadEvent tle = ServletServiceEvent.getCurrentEvent();
                if (null != tle) {
                    // set the Session ID in the current ServletServiceEvent
                    ServletServiceEvent.setHttpSessionID(tle, HttpSessionAccess.get().getId(httpSession));
                }
            }
        } catch (Throwable t) {
            // Logged only; a failure here never stops the session from being returned.
            VMLog.debug(LOG_CATEGORY, "Failed to update the current Session ID in the ServletServiceEvent");
            VMLog.debug(t);
        }

        return httpSession;
    }

    public static Object getSession(Object request) {
        // Same as the no-argument `HttpServletRequest.getSession()`: it creates a session when
        // none exists.
        return getSession(request, true);
    }

    public static String getMethod(Object request) {
        checkNull(request);

        // Validation runs on every call of this trap, whatever the input-validation flag;
        // `performSecurityActions` calls it only when that flag is set.
        String method = ServletRequestAccess.get().getMethod(request);
        return HttpRuleBackend.validateMethod(method);
    }

    /**
     * Returns true if, and only if, the supplied {@code headerName} belongs
     * to the class of Cookie headers (e.g. "Cookie" or "set-cookie").
     *
     * @param headerName the name of the header to check
     * @return true if the contextual header is a Cookie header,
     * false otherwise.
     */
    private static boolean isCookieHeader(String headerName) {
        // Case-insensitive substring match, so "Cookie", "Set-Cookie" and "X-Cookie-Id" all count.
        // A null `headerName` throws `NullPointerException` here.
        return headerName.toLowerCase().contains("cookie");
    }

    /**
     * Returns the value of the specified request header as a {@code String}.
     * If the request did not include a header of the specified name, this
     * method returns {@code null}. If there are multiple headers with the
     * same name, this method returns the first head in the request. The
     * header name is case insensitive. You can use this method with any
     * request header.
     *
     * @param request    a {@code ServletRequest} object that contains the
     *                   request the client made of the servlet.
     * @param headerName a {@code String} specifying the header name.
     * @return a {@code String} containing the value of the requested
     * header, or {@code null} if the request does not have
     * a header of that name.
     */
    public static String getHeader(Object request, String headerName) {
        checkNull(request);

        // The raw value is read before the cookie check, but it is discarded when the check hides
        // it.
        String headerValue = ServletRequestAccess.get().getHeader(request, headerName);

        // Cookie headers are withheld once the CSRF origin validation has failed
        if (isCookieHeader(headerName) && ServletServiceEvent.hasCSRFOriginValidationFailed()) {
            return null;
        }

        // Validation and tainting are called on every request, with no flag checks in this method.
        headerValue = HttpRuleBackend.validateRequestHeader(headerName, headerValue);
        return tainter.taintParameter(headerValue);
    }

    /**
     * Returns an {@code Enumeration} of all the values of the specified request header.
     * Values discarded by input validation are left out, and the remaining ones are tainted.
     *
     * @param request    a {@code ServletRequest} object that contains the
     *                   request the client made of the servlet.
     * @param headerName a {@code String} specifying the header name.
     * @return an {@code Enumeration} of the header values; the original enumeration if it is
     * {@code null}, empty or neither tainting nor input validation is enabled.
     */
    public static Enumeration<String> getHeaders(Object request, final String headerName) {
        checkNull(request);

        // A null or empty enumeration is returned untouched.
        final Enumeration<String> headerEnum = ServletRequestAccess.get().getHeadersOrNull(request, headerName);
        if (headerEnum == null || !headerEnum.hasMoreElements()) {
            return headerEnum;
        }

        try {
            final boolean isCookieHeader = isCookieHeader(headerName);
            // Cookie-class headers come back as an empty enumeration after an origin failure, even
            // though other headers remain readable.
            if (isCookieHeader && ServletServiceEvent.hasCSRFOriginValidationFailed()) {
                // Cookie headers are withheld once the CSRF origin validation has failed
                return Collections.enumeration(Collections.<String>emptyList());
            }

            final boolean isTaintEnabled = tainter.isTaintingEnabled();
            final boolean isInputValidationEnabled = HttpRuleBackend.isInputValidationEnabled();
            if (!isTaintEnabled && !isInputValidationEnabled) {
                // With neither layer on, the container's enumeration is returned as is.
                return headerEnum;
            }

            final ArrayList<String> tainedArrayList;
            if (isInputValidationEnabled) {
                if (!isCookieHeader) {
                    // Non-cookie values are validated one by one as header values; values rejected
                    // as null are dropped, and kept ones are tainted.
                    tainedArrayList = new ArrayList<String>() {

                        @SuppressWarnings("hiding")
                        @Override
                        public boolean add(String headerValue) {
                            headerValue = HttpRuleBackend.validateRequestHeader(headerName, headerValue);
                            if (headerValue != null) {
                                return super.add(tainter.taintParameter(headerValue));
                            }

                            return false;
                        }
                    };
                } else {
                    // Cookie-class values are validated as whole cookie headers instead, with the
                    // same drop-or-taint rule.
                    tainedArrayList = new ArrayList<String>() {

                        @SuppressWarnings("hiding")
                        @Override
                        public boolean add(String cookieHeaderValue) {
                            cookieHeaderValue = HttpRuleBackend.getValidatedCookieHeader(cookieHeaderValue);
                            if (cookieHeaderValue != null) {
                                return super.add(tainter.taintParameter(cookieHeaderValue));
                            }

                            return false;
                        }
                    };
                }
            } else {
                // With tainting only, every value is kept and tainted.
                tainedArrayList = new TaintedArrayList();
            }

            while (headerEnum.hasMoreElements()) {
                // Each value goes through the chosen `add` override; rejected values leave no gap.
                tainedArrayList.add(headerEnum.nextElement());
            }
            return Collections.enumeration(tainedArrayList);
        } catch (Throwable t) {
            // Any failure is logged with a trace, and the method falls through to reading the
            // headers again unfiltered.
            VMLog.debugWithTrace(LogCategory.SERVLET, t);
        }
        // read again: the loop above may have used up headerEnum
        return ServletRequestAccess.get().getHeadersOrNull(request, headerName);
    }

    public static Enumeration<String> getHeaderNames(final Object req) {
        checkNull(req);

        // A null or empty enumeration is returned unchanged.
        final Enumeration<String> enumeration = ServletRequestAccess.get().getHeaderNamesOrNull(req);
        if (enumeration == null || !enumeration.hasMoreElements()) {
            return enumeration;
        }

        final boolean isTaintEnabled = tainter.isTaintingEnabled();
        final boolean isInputValidationEnabled = HttpRuleBackend.isInputValidationEnabled();
        if (!isTaintEnabled && !isInputValidationEnabled) {
            return enumeration;
        }

        ArrayList<String> tainedArrayList;
        if (isInputValidationEnabled) {
            // Same pattern as `getParameterNames`. A name is kept only if `getHeader` returns
            // non-null, so cookie headers disappear after an origin failure and headers rejected
            // by validation are dropped.
            tainedArrayList = new ArrayList<String>() {

                @SuppressWarnings("hiding")
                @Override
                public boolean add(String headerName) {
                    // re-validate that this header should exist at all
                    if (getHeader(req, headerName) != null) {
                        return super.add(tainter.taintParameter(headerName));
                    }
                    //otherwise remove it as a name
                    return false;
                }
            };
        } else {
            tainedArrayList = new TaintedArrayList();
        }

        while (enumeration.hasMoreElements()) {
            final String headerName = enumeration.nextElement();
            // Null names are skipped before `add`, so the override never receives null.
            if (headerName != null) {
                tainedArrayList.add(headerName);
            }
        }

        return Collections.enumeration(tainedArrayList);
    }

    public static String getPathInfo(Object req) {
        checkNull(req);

        final String pathInfo = ServletRequestAccess.get().getPathInfoOrNull(req);
        // Path info is tainted without validation.
        return tainter.taintParameter(pathInfo);
    }

    public static String getPathTranslated(Object req) {
        checkNull(req);

        final String pathTranslated = ServletRequestAccess.get().getPathTranslatedOrNull(req);
        // The translated path is tainted without validation, like path info.
        return tainter.taintParameter(pathTranslated);
    }

    /**
     * Because queryString is part of the HTTP request, we should also validate and taint the data.
     */
    public static String getQueryString(Object req) {
        // Only a non-null query string is validated, and only when input validation is enabled; it
        // is always passed to the tainter.
        checkNull(req);

        String queryString = ServletRequestAccess.get().getQueryStringOrNull(req);
        if (queryString != null && HttpRuleBackend.isInputValidationEnabled()) {
            queryString = InputValidationHandle.getValidatedQueryString(queryString);
        }

        return tainter.taintParameter(queryString);
    }

    public static String getRequestURI(Object req) {
        checkNull(req);

        String requestURI = ServletRequestAccess.get().getRequestURI(req);
        // The URI is tainted without validation.
        return tainter.taintParameter(requestURI);
    }

    public static StringBuffer getRequestURL(Object req) {
        checkNull(req);

        StringBuffer requestURL = ServletRequestAccess.get().getRequestURL(req);
        // Uses the tainter's `StringBuffer` form, returning a buffer rather than a `String`.
        return tainter.taintParameter(requestURL);
    }

    public static String getServletPath(Object req) {
        checkNull(req);

        final String servletPath = ServletRequestAccess.get().getServletPath(req);
        // The servlet path is tainted without validation.
        return tainter.taintParameter(servletPath);
    }

    public static Object[] getCookies(Object request) {
        checkNull(request);

        // After an origin failure this returns null, the same as a request with no cookies.
        if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
            return null;
        }

        Object[] cookies = ServletRequestAccess.get().getCookies(request);
        if (cookies == null) {
            return null;
        }

        if (HttpRuleBackend.isInputValidationEnabled()) {
            // Validation may replace the array, for example by leaving out rejected cookies.
            cookies = InputValidationHandle.getValidatedCookies(cookies);
        }

        // Marks the cookie objects as tainted, then returns the array it was given.
        COOKIE_TAINTER.setTainted(cookies);

        return cookies;
    }

    /**
     * An implementation of {@link java.util.ArrayList} that taints every element in the List
     * that is added.
     */
    public static final class TaintedArrayList extends ArrayList<String> {

        @Override
        public boolean add(String e) {
            // Every element is tainted as it is added. Only this single-element `add` is
            // overridden, so other insertion methods do not taint.
            return super.add(tainter.taintParameter(e));
        }

    }

}
