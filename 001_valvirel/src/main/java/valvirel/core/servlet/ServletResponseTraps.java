package valvirel.core.servlet;

import drlvm.misc.BuildInfo;
import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.access.CookieAccess;
import valvirel.core.access.JspContextAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.jaf.csrf.CsrfStpBackend;
import valvirel.core.jaf.xss.XssBackend;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * Class that encapsulates the servlet response traps.
 */
final class ServletResponseTraps {
    /**
     * The disabled verifiers.
     */
    private static final String DISABLE_OUTPUT_VERIFIERS =
            Flag.getValue("com.obnonex.DisableHttpOutputVerifiers").toLowerCase();
    /**
     * Whether the VM is a debug build.
     */
    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();
    /**
     * The VM log category.
     */
    private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;
    /**
     * The singleton instance.
     */
    private static final ServletResponseTraps INSTANCE = new ServletResponseTraps();
    /**
     * The name of the HTTP header that contains the target location of a redirect response.
     */
    private static final String LOCATION_HEADER = "Location";

    /**
     * Prevents instantiation.
     */
    private ServletResponseTraps() {

    }

    // CSRF backend singleton
    private static final CsrfStpBackend CSRF_STP_BACKEND = new CsrfStpBackend();
    // CSRF HTTP response handle
    private static final CsrfStpHandle CSRF_STP_HANDLE = new CsrfStpHandle(CSRF_STP_BACKEND);

    // HTTP Redirect protection handle
    private static final RedirectHandle REDIRECT_HANDLE = new RedirectHandle();

    // HTTP Response Header protection handle
    private static final HeaderHandle HEADER_HANDLE = new HeaderHandle();

    // HTML content types we will verify
    private static final String[] HTML_CONTENT_TYPES = new String[]{"text/html",};

    /**
     * If the content type is a {@code Content-Type} we will examine then return {@code true}.
     *
     * @param contentType the content type of a HTTP response
     * @return true if we should examine it, otherwise false
     */
    private static boolean isSupportedContentType(final String contentType) {
        // contentType must be non-null; shouldCreateVerifier calls this only after ruling out null
        // and empty values.
        final String t = contentType.trim();

        for (final String type : HTML_CONTENT_TYPES) {
            // Case-insensitive prefix match after trimming. For example " Text/HTML;
            // charset=UTF-8" matches "text/html" over its 9 characters, and any parameters after
            // the prefix are ignored.
            if (t.regionMatches(true, 0, type, 0, type.length())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the XSS rule for the current URI and if enabled then return true.
     *
     * @return true if the XSS rule should be enabled, otherwise false
     */
    private static boolean xssRuleForURIEnabled() {
        final String currentHttpRequestURI = ServletServiceEvent.getCurrentHttpRequestURI();
        // With no URI recorded on the current event, no URI-specific rule can apply.
        if (currentHttpRequestURI == null) {
            return false;
        }
        return XssBackend.shouldEnforceHTMLLexing(currentHttpRequestURI);
    }

    /**
     * Get the XSS rule for the current URI or default rule and if enabled then return true.
     *
     * @return true if the XSS rule should be enabled, otherwise false
     */
    private static boolean xssRuleForURIorDefaultEnabled() {
        // The URI is passed on even when null; any non-null rule returned counts as enabled.
        return XssBackend.getXSSRuleForURIorDefault(ServletServiceEvent.getCurrentHttpRequestURI()) != null;
    }

    /**
     * Should we create an output verifier?
     *
     * @param response           the HTTP response
     * @param output             the stream
     * @param contentTypeForTrap the content type of a HTTP response
     * @return true if we should create an output verifier, otherwise false
     */
    private static boolean shouldCreateVerifier(final Object response, final Object output,
                                                final String contentTypeForTrap) {
        // A null argument means there is nothing to wrap; only debug builds log it, with a stack
        // trace.
        if ((response == null) || (output == null)) {
            if (DEBUG_BUILD) {
                VMLog.debugWithTrace(LOG_CATEGORY, "Failed to create a verifier because there is no response or output object!");
            }
            return false;
        }

        // Any output whose class name starts with "valvirel" is left alone, so output created by
        // these packages is not wrapped again.
        if (output.getClass().getName().startsWith("valvirel")) {
            return false;
        }

        // Only HTTP responses are wrapped; other servlet responses keep their original output.
        if (!ServletResponseAccess.get().isHttpServletResponse(response)) {
            return false;
        }

        // A known content type that is not HTML is wrapped only when the XSS rule for the current
        // URI enforces HTML lexing. The default XSS rule and the CSRF rule never cause such output
        // to be wrapped. A null or empty type falls through to the check below as if it were HTML.
        if (!StringUtils.isNullOrEmpty(contentTypeForTrap) && !isSupportedContentType(contentTypeForTrap)) {
            return xssRuleForURIEnabled();
        }

        // HTML or unset content type: wrap when an XSS rule applies to this URI or by default, or
        // when the CSRF rule is on.
        return xssRuleForURIorDefaultEnabled() || CSRF_STP_HANDLE.isRuleEnabled();
    }

    /**
     * @param response the HTTP response
     * @return the content type of the HTTP response
     */
    private static String getContentType(final Object response) {
        try {
            return ServletResponseAccess.get().getContentType(response);
        } catch (final Exception e) {
            VMLog.debug(LogCategory.SERVLET, "Failed to get the content type of the" + "Servlet response: " + response);
            return null;
        }
    }

    /**
     * Create a new print writer verifier for {@code writer} and update the current state with the new reference
     *
     * @param contentType the content type to trap on or null if we use the default content-types
     * @param writer      the print writer object to create a new verifier for
     * @return the new print writer verifier
     */
    private static synchronized Object newPrintWriter(final String contentType, Object writer) {
        // The lock is the class object, so verifier creation for writers, JSP writers and streams
        // is serialized across all threads. The state lookup in the callers happens before this
        // lock is taken.
        final ServletOutputVerifier verifier = INSTANCE.newPrintWriterVerifier(contentType, writer);
        // A verifier that failed to construct leaves the writer unwrapped, and no state is
        // recorded for it.
        if (verifier == null) {
            return writer;
        }

        // Writers are never replaced by a fresh instance; the listed classes are a stream and a
        // JSP writer only.
        return getVerifiedOutput(verifier, writer);
    }

    /**
     * Create a new JSP print writer verifier for {@code jspWriter} and update the current state with the new reference
     *
     * @param contentType the content type to trap on or null if we use the default content-types
     * @param jspWriter   the JSP print writer object to create a new verifier for
     * @return the new JSP print writer verifier
     */
    private static synchronized Object newJspWriter(final String contentType, Object jspWriter) {
        final ServletOutputVerifier verifier = INSTANCE.newJspWriterVerifier(contentType, jspWriter);
        if (verifier == null) {
            return jspWriter;
        }

        // For the listed classes the caller gets a fresh instance of the same class instead of a
        // proxy, so it keeps the exact type it had before.
        if (shouldTrapWithZombieClass(jspWriter)) {
            // allocateInstance runs no constructor, so every field of the new object holds its
            // default value. The object only carries the verifier through its tag.
            final Object newJspWriter = UnsafeUtils.allocateInstance(jspWriter.getClass());
            TagAccessor.getTag(newJspWriter).reference = verifier;
            ServletServiceEvent.setCurrentState(jspWriter, newJspWriter);
            return newJspWriter;
        }

        return getVerifiedOutput(verifier, jspWriter);
    }

    /**
     * Matched by exact class name in shouldTrapWithZombieClass, so subclasses of these classes are
     * not treated this way.
     */
    private static final String[] ZOMBIED_CLASSES = new String[]{
            "weblogic/servlet/internal/ServletOutputStreamImpl".replace('/', '.'),
            "weblogic/servlet/jsp/JspWriterImpl".replace('/', '.')};

    /**
     * Some servers like Weblogic use the output stream or writer in the HttpServletResponse in a way that is
     * jeopardised by using zombification. For these output streams or writers we create a new empty instance
     * based on the existing class and then reference that instead.
     *
     * @param target the output stream or writer
     * @return true if the output stream or writer should be zombified, otherwise false.
     */
    private static boolean shouldTrapWithZombieClass(final Object target) {
        // target must be non-null; callers reach here only after a verifier was built for it.
        for (final String zombiedClass : ZOMBIED_CLASSES) {
            if (zombiedClass.equals(target.getClass().getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Create a new servlet output stream verifier for {@code stream} and update the current state with the new
     * reference
     *
     * @param contentType the content type to trap on or null if we use the default content-types
     * @param outputStream      the servlet output stream object to create a new verifier for
     * @return the new output stream verifier
     */
    private static synchronized Object newServletOutputStream(final String contentType, Object outputStream) {
        //
        // Create a verifier and use a proxy to determine whether content should be checked.
        //
        final ServletOutputVerifier verifier = INSTANCE.newServletOutputStreamVerifier(contentType, outputStream);
        if (verifier == null) {
            return outputStream;
        }

        // Same substitution as for JSP writers: an uninitialised instance of the stream's own
        // class whose tag refers to the verifier.
        if (shouldTrapWithZombieClass(outputStream)) {
            final OutputStream newOutputStream = (OutputStream) UnsafeUtils.allocateInstance(outputStream.getClass());
            TagAccessor.getTag(newOutputStream).reference = verifier;
            ServletServiceEvent.setCurrentState(outputStream, newOutputStream);
            return newOutputStream;
        }

        return getVerifiedOutput(verifier, outputStream);
    }

    /**
     * Get the verified output from the output verifier.
     *
     * @param verifier the verifier to use
     * @param output   the output stream
     * @return the verified output stream
     */
    private static Object getVerifiedOutput(final ServletOutputVerifier verifier, final Object output) {
        // Records a mapping from the original to the verified output on the current event. The
        // lookup methods use it to return the same wrapper on later calls for the same original.
        final Object verifiedOutput = verifier.getVerifiedOutput();
        ServletServiceEvent.setCurrentState(output, verifiedOutput);
        return verifiedOutput;
    }

    private ServletOutputVerifier newPrintWriterVerifier(final String contentType, final Object writer) {
        try {
            return new ServletPrintWriterProxy(contentType, writer);
        } catch (final Throwable t) {
            BuiltInSelfTest.SERVLET.failIfEnabled(t);
            return null;
        }
    }

    private ServletOutputVerifier newJspWriterVerifier(final String contentType, final Object jspWriter) {
        try {
            return new JspWriterProxy(contentType, jspWriter);
        } catch (final Throwable t) {
            BuiltInSelfTest.SERVLET.failIfEnabled(t);
            return null;
        }
    }

    private ServletOutputVerifier newServletOutputStreamVerifier(final String contentType, final Object stream) {
        try {
            return new ServletOutputStreamProxy(contentType, stream);
        } catch (final Throwable t) {
            BuiltInSelfTest.SERVLET.failIfEnabled(t);
            return null;
        }
    }

    /**
     * If the print writer already has a verifier then return that verifier otherwise create a new verifier and
     * return that.
     *
     * @param writer      the print writer
     * @param contentType the content type to trap on or null if we use the default content-types
     * @return the print writer that should be used
     */
    private static Object lookupPrintWriter(final Object writer, final String contentType) {
        // Lookup the output verifier state and if it has not already been
        // verified then create the correct verifier type

        final Object currentStateValue = ServletServiceEvent.getCurrentStateValue(writer);
        // An existing state value for this writer is returned as it is, so repeated getWriter
        // calls within one event get the same wrapper.
        if (currentStateValue != null) {
            return currentStateValue;
        }

        if (DEBUG_BUILD) {
            VMLog.debug(LOG_CATEGORY, "Creating new PrintWriter verifier for class: " + writer.getClass().getName());
        }

        return newPrintWriter(contentType, writer);
    }

    /**
     * Checks to see if the writer has already been wrapped in a verifier. If not then create a new verifier,
     * update the current state and return the verifier. If they are different then we return the original one.
     *
     * @param response the servlet response
     * @return a print writer verifier or the original if disabled or exception
     */
    static Object invokeGetWriter(final Object response) throws IOException {
        // Fetched outside the try block, so an IOException or other failure from the container's
        // getWriter reaches the caller unchanged. Everything after it falls back to this writer on
        // failure.
        final Object originalWriter = ServletResponseAccess.get().getWriter(response);

        try {
            // Developer is able to disable print writer verifiers
            if (DISABLE_OUTPUT_VERIFIERS.contains("writer") || DISABLE_OUTPUT_VERIFIERS.equals("all")) {
                if (DEBUG_BUILD) {
                    VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: " + originalWriter.getClass().getName());
                }
                return originalWriter;
            }

            // Get the output and content type
            final String contentType = getContentType(response);

            // See if we should verify this output; Oracle ADF's composited XmlPrintWriterWrapper is never wrapped
            if (!shouldCreateVerifier(response, originalWriter, contentType)
                    || "oracle.adfinternal.view.faces.config.rich.XmlPrintWriterWrapper".equals(originalWriter.getClass().getName())) {
                if (DEBUG_BUILD) {
                    VMLog.debug(LOG_CATEGORY, "Verifier was not created for output: " + originalWriter +
                                                      " with content-type: " + contentType);
                }
                return originalWriter;
            }

            //
            // Create the correct verifier type for this output if we have not already seen it
            //
            final Object returnWriter;
            final Object returnObject = lookupPrintWriter(originalWriter, contentType);
            // A null result falls back to the original writer.
            if (returnObject == null) {
                returnWriter = originalWriter;
            } else {
                returnWriter = returnObject;
            }

            return returnWriter;
        } catch (final Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }

        return originalWriter;
    }

    /**
     * If the servlet output stream already has a verifier then return that verifier otherwise create a new
     * verifier and return that.
     *
     * @param contentType  the content type to trap on or null if we use the default content-types
     * @param outputStream the servlet output stream
     * @return the servlet output stream that should be used
     */
    private static Object lookupOutputStream(final String contentType, final Object outputStream) {
        // Lookup the output verifier state and if it has not already been
        // verified then create the correct servlet output stream verifier
        final Object currentStateValue = ServletServiceEvent.getCurrentStateValue(outputStream);
        if (currentStateValue != null) {
            return currentStateValue;
        }

        if (DEBUG_BUILD) {
            VMLog.debug(LOG_CATEGORY, "Creating new StreamWriter verifier for class: " +
                                              outputStream.getClass().getName());
        }

        return newServletOutputStream(contentType, outputStream);
    }

    /**
     * Checks to see if the output stream has already been wrapped in a verifier. If not then create a new
     * verifier, update the current state and return the verifier. If they are different then we return the original one.
     *
     * @param response the servlet response
     * @return a servlet output stream verifier or the original if disabled or exception
     */
    static Object invokeGetOutputStream(final Object response) throws IOException {
        // Get the output for the response
        final OutputStream originalOutputStream = ServletResponseAccess.get().getOutputStream(response);

        try {
            // Developer is able to disable output stream verifiers
            if (DISABLE_OUTPUT_VERIFIERS.contains("stream") || DISABLE_OUTPUT_VERIFIERS.equals("all")) {
                if (DEBUG_BUILD) {
                    VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: " +
                                                      originalOutputStream.getClass().getName());
                }
                return originalOutputStream;
            }

            // Get the output and content type
            final String contentType = getContentType(response);

            // See if we should verify this output
            if (!shouldCreateVerifier(response, originalOutputStream, contentType)) {
                if (DEBUG_BUILD) {
                    VMLog.debug(LOG_CATEGORY, "Verifier was not created for output: " +
                                                      originalOutputStream + " with content-type: " + contentType);
                }

                return originalOutputStream;
            }

            // Create the correct verifier type for this output if we have not already seen it
            final Object returnObject = lookupOutputStream(contentType, originalOutputStream);
            final Object returnOutputStream;
            if (returnObject == null) {
                returnOutputStream = originalOutputStream;
            } else {
                returnOutputStream = returnObject;
            }

            return returnOutputStream;
        } catch (final Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }

        return originalOutputStream;
    }

    /**
     * If the JSP writer already has a verifier then return that verifier otherwise create a new verifier and
     * return that.
     *
     * @param contentType the content type to trap on or null if we use the default content-types
     * @param jspWriter   the JSP print writer
     * @return the JSP print writer that should be used
     */
    private static Object lookupJspWriter(final Object jspWriter, final String contentType) {
        // Lookup the output verifier state and if it has not already been verified then create the correct verifier
        // type
        final Object currentStateValue = ServletServiceEvent.getCurrentStateValue(jspWriter);
        if (currentStateValue != null) {
            return currentStateValue;
        }

        if (DEBUG_BUILD) {
            VMLog.debug(LOG_CATEGORY, "Creating new JSP verifier for class: " + jspWriter.getClass().getName());
        }

        return newJspWriter(contentType, jspWriter);
    }

    /**
     * Checks to see if the JSP writer has already been wrapped in a verifier. If not then create a new verifier,
     * update the current state and return the verifier. If they are different then we return the original one.
     *
     * @param jspContext the JSP context to get the servlet response to get the content type
     * @param jspWriter  the JSP print writer
     * @return a JSP print writer verifier or the original if disabled or exception
     */
    private static Object getJspWriter(final Object jspWriter, final Object jspContext) {
        try {
            // The developer is able to disable JSP verifiers
            if (DISABLE_OUTPUT_VERIFIERS.contains("jsp") || DISABLE_OUTPUT_VERIFIERS.equals("all")) {
                if (DEBUG_BUILD) {
                    VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: " + jspWriter.getClass().getName());
                }
                return jspWriter;
            }

            //
            // Lookup the response and get the content type of output.
            // The bet is that it would be the same for all getOut*() and popBody() calls,
            // but you never know.
            // It is heuristic, but we cannot do better.
            //
            final Object response = JspContextAccess.get().getResponse(jspContext);
            // The content type is taken from the response of the JSP context, not from the writer
            // itself.
            final String contentType = getContentType(response);

            //
            // See if we should verify this output
            //
            if (!shouldCreateVerifier(response, jspWriter, contentType)) {
                return jspWriter;
            }

            //
            // Create the correct verifier type for this output if we have not already seen it
            //
            final Object returnObject = lookupJspWriter(jspWriter, contentType);
            final Object returnJspWriter;
            if (returnObject == null) {
                returnJspWriter = jspWriter;
            } else {
                returnJspWriter = returnObject;
            }

            return returnJspWriter;
        } catch (final Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }

        return jspWriter;
    }

    /**
     * Checks to see if the JSP writer has already been wrapped in a verifier. If not then create a new verifier,
     * update the current state and return the verifier. If they are different then we return the original one.
     *
     * @param jspContext the JSP context
     * @return a JSP print writer verifier or the original if disabled or exception
     */
    static Object invokeGetOut(final Object jspContext) {
        // The container call runs before getJspWriter and outside its try block, so its exceptions
        // reach the caller.
        return getJspWriter(JspContextAccess.get().getOut(jspContext), jspContext);
    }

    /**
     * Checks to see if the JSP writer has already been wrapped in a verifier. If not then create a new verifier,
     * update the current state and return the verifier. If they are different then we return the original one.
     *
     * @param jspContext the JSP context
     * @return a JSP print writer verifier or the original if disabled or exception
     */
    static Object invokePopBody(final Object jspContext) {
        // The writer returned by popBody goes through the same lookup, so a writer already wrapped
        // earlier in this event comes back as its wrapper.
        return getJspWriter(JspContextAccess.get().popBody(jspContext), jspContext);
    }

    /**
     * Ensure that the object is not null.
     *
     * @param object the object to check
     */
    private static void checkNull(final Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Protect against CSRF attacks.
     * Do not set content-length for HTTP responses that are httpResponseVerifiers.
     * Look up servlet and check if it is a disallowed Servlet.
     *
     * @param response      the servlet response
     * @param contentLength the content length to set
     */
    @SuppressWarnings("UnusedDeclaration")
    static void setContentLength(final Object response, final int contentLength) {
        // A null response throws before any rule is checked or the container is called.
        checkNull(response);

        if (CSRF_STP_HANDLE.isRuleEnabled()) {
            // Lookup the current state of the HTTP response to see if we created it
            final Object httpResponseVerifier = ServletServiceEvent.getCurrentStateValue(response);
            // When the rule is on and this response has recorded state, the requested length is
            // dropped unless the servlet is a default servlet. In that case the call returns
            // without reaching the container.
            if (httpResponseVerifier != null) {
                // We may have to update the content length after we are done adding the CSRF tokens
                if (!CSRF_STP_BACKEND.isDefaultServlet(httpResponseVerifier)) {
                    //
                    // Only default servlets may set the content length of a verified response.
                    //
                    return;
                }
            }
        }

        //
        // Not a response verifier - pass to the origin method
        //
        ServletResponseAccess.get().setContentLength(response, contentLength);
    }

    /**
     * Add a cookie to the response.
     *
     * @param response the servlet response
     * @param cookie   the cookie
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void addCookie(final Object response, final Object cookie) {
        // When the CRLF cookie rule is off, the cookie goes straight to the container with no
        // taint checks.
        if (HttpRuleBackend.shouldPerformCRLFInjectionAttackOnCookies()) {
            // Only switch into CRLF Injection attack if data is tainted..
            final String cookieName = CookieAccess.get().getName(cookie);
            if (TaintBackend.isTainted(cookieName)) {
                if (HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-name", cookieName, cookieName)) {
                    return;
                }
            }

            final String cookieValue = CookieAccess.get().getValue(cookie);
            if (TaintBackend.isTainted(cookieValue)) {
                if (HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-value", cookieName,
                                                                         cookieValue)) {
                    return;
                }
            }

            final String domain = CookieAccess.get().getDomain(cookie);
            if (TaintBackend.isTainted(domain)) {
                if (HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-domain", cookieName, domain)) {
                    return;
                }
            }

            final String path = CookieAccess.get().getPath(cookie);
            if (TaintBackend.isTainted(path)) {
                if (HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-path", cookieName, path)) {
                    return;
                }
            }

            final String comment = CookieAccess.get().getComment(cookie);
            if (TaintBackend.isTainted(comment)) {
                if (HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-comment", cookieName, comment)) {
                    return;
                }
            }
        }
        // Reached when the rule is off or when no tainted attribute was rejected.
        ServletResponseAccess.get().addCookie(response, cookie);
    }

    /**
     * Adds a response header with the given name and value. This method allows response headers to have multiple
     * values.
     * <strong>Note: </strong> This method may be useful to set cookies (bypassing <code>addCookie(cookie)</code>
     * method), headers such as <code>Server</code>, <code>X-Powered-By</code>, <code>Date</code>, etc.
     *
     * @param response the servlet response
     * @param name     the name of the header to set
     * @param value    the value of the header
     * @see ServletResponse#addHeader(String, String)
     * @see HttpServletResponse#addHeader(String, String)
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void addHeader(final Object response, final String name, final String value) {
        // The name must be non-null as well, because it is trimmed below before any other check.
        checkNull(response);

        // Check if the response header contains CR & LF as the header name or the header value.
        final boolean locationHeader = LOCATION_HEADER.equalsIgnoreCase(name.trim());
        final boolean headerNameIsTainted = TaintBackend.isTainted(name);
        final boolean headerValueIsTainted = TaintBackend.isTainted(value);

        // Checks run in a fixed order: CRLF on the name, CRLF on the value, the redirect check,
        // then the CSRF rewrite. A rejection at any step returns without adding the header and
        // without an exception.
        if (headerNameIsTainted) {
            if (HttpRuleBackend.validateCRLFInjectionAttackOnHeaders(
                "response-header-name", name, name)) {
                return;
            }
        }

        if (headerValueIsTainted) {
            if (HttpRuleBackend.validateCRLFInjectionAttackOnHeaders(
                "response-header-value", name, value)) {
                return;
            }
        }

        //
        // Check for the Redirect Attack
        //
        if (locationHeader && headerValueIsTainted && REDIRECT_HANDLE.isRuleEnabled()) {
            if (REDIRECT_HANDLE.isRedirectAttack(response, value)) {
                return;
            }
        }

        //
        // Let the CSRF handle rewrite the redirect location.
        //
        final String redirectLocation;
        // The CSRF rewrite applies to every Location header while the rule is on, whether or not
        // the value is tainted.
        if (locationHeader && CSRF_STP_HANDLE.isRuleEnabled()) {
            redirectLocation = CSRF_STP_HANDLE.handleHttpRedirect(value);
        } else {
            redirectLocation = value;
        }

        if (HEADER_HANDLE.isRuleEnabled()) {
            final boolean wasInjected = HEADER_HANDLE.removeInjectedHeader(name);
            if (wasInjected) {
                // Replace the injected header instead of adding a second value
                ServletResponseAccess.get().setHeader(response, name, redirectLocation);
                return;
            }
        }

        // For any header other than Location, redirectLocation is simply the value passed in.
        ServletResponseAccess.get().addHeader(response, name, redirectLocation);
    }

    /**
     * Sets a response header with the given name and value. If the header had already been set, the new value
     * overwrites the previous one. The <code>containsHeader</code> method can be used to test for the presence of
     * a header before setting its value.
     * <p/>
     * <strong>Note: </strong> This method may be useful to set cookies (bypassing <code>addCookie(cookie)</code>
     * method), headers such as <code>Server</code>, <code>X-Powered-By</code>, <code>Date</code>, etc.
     *
     * @param response the servlet response
     * @param name     the name of the header to set
     * @param value    the value of the header
     * @see ServletResponse#setHeader(String, String)
     * @see HttpServletResponse#setHeader(String, String)
     */
    static void setHeader(final Object response, final String name, final String value) {
        // As in addHeader, a null name fails at trim.
        checkNull(response);

        // Check if the response header contains CR & LF as the header name or the header value.
        final boolean locationHeader = LOCATION_HEADER.equalsIgnoreCase(name.trim());
        final boolean headerNameIsTainted = TaintBackend.isTainted(name);
        final boolean headerValueIsTainted = TaintBackend.isTainted(value);

        // Same order of checks as addHeader; any rejection returns without setting the header.
        if (headerNameIsTainted) {
            if (HttpRuleBackend.validateCRLFInjectionAttackOnHeaders(
                "response-header-name", name, name)) {
                return;
            }
        }

        if (headerValueIsTainted) {
            if (HttpRuleBackend.validateCRLFInjectionAttackOnHeaders(
                "response-header-value", name, value)) {
                return;
            }
        }

        //
        // Check for the Redirect Attack
        //
        if (locationHeader && headerValueIsTainted && REDIRECT_HANDLE.isRuleEnabled()) {
            if (REDIRECT_HANDLE.isRedirectAttack(response, value)) {
                return;
            }
        }

        //
        // Let the CSRF handle rewrite the redirect location.
        //
        final String redirectLocation;
        if (locationHeader && CSRF_STP_HANDLE.isRuleEnabled()) {
            redirectLocation = CSRF_STP_HANDLE.handleHttpRedirect(value);
        } else {
            redirectLocation = value;
        }

        if (HEADER_HANDLE.isRuleEnabled()) {
            // The result is ignored because setHeader below overwrites any existing value.
            HEADER_HANDLE.removeInjectedHeader(name);
        }

        ServletResponseAccess.get().setHeader(response, name, redirectLocation);
    }

    /**
     * Sends a redirect message to the client using the specified redirect location URL.
     * This method can accept relative URLs; the servlet container must convert the relative URL to an absolute
     * URL before sending the response to the client. If the location is relative without a leading '/' the
     * container interprets it as relative to the current request URI. If the location is relative with a leading
     * '/' the container interprets it as relative to the servlet container root.
     * <p/>
     * If the response has already been committed, this method throws an {@code IllegalStateException}. After
     * using this method, the response should be considered to be committed and should not be written to.
     *
     * @param response the servlet response
     * @param location the redirect location URL
     */
    static void sendRedirect(final Object response, final String location) throws IOException {
        // A null response throws before the location is inspected.
        checkNull(response);

        final boolean locationIsTainted = TaintBackend.isTainted(location);

        // The location is validated as a Location header value. A rejection returns without
        // sending the redirect and without an exception, so this call leaves the response
        // uncommitted.
        if (locationIsTainted) {
            if (HttpRuleBackend.validateCRLFInjectionAttackOnHeaders(
                "response-header-value", LOCATION_HEADER, location)) {
                return;
            }
        }

        //
        // Check for the Redirect Attack
        //
        if (locationIsTainted && REDIRECT_HANDLE.isRuleEnabled()) {
            if (REDIRECT_HANDLE.isRedirectAttack(response, location)) {
                return;
            }
        }

        //
        // Let the CSRF handle rewrite the redirect location.
        //
        final String redirectLocation;
        // Unlike addHeader and setHeader, there is no header name test here: every redirect is
        // rewritten while the CSRF rule is on.
        if (CSRF_STP_HANDLE.isRuleEnabled()) {
            redirectLocation = CSRF_STP_HANDLE.handleHttpRedirect(location);
        } else {
            redirectLocation = location;
        }

        ServletResponseAccess.get().sendRedirect(response, redirectLocation);
    }
}
