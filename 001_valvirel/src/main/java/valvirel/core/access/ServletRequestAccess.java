/*
 * Calls servlet request methods on objects passed as plain Object, so the code names servlet types
 * only inside descriptor strings. Each field pairs one method with a descriptor of the form
 * type/name(args)return in JVM internal notation. Each public method forwards its arguments to one
 * field and casts or converts the result to that descriptor's return type. A single instance is
 * registered through install and fetched through get, which returns null until install has run.
 */
package valvirel.core.access;

import java.util.Enumeration;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

public class ServletRequestAccess extends Access {

    @KeepClassMember
    private static ServletRequestAccess access;

    /**
     * The current value is handed to checkInstall before it is overwritten, so the check sees
     * whatever instance was installed earlier; the new instance is stored only after that call
     * returns.
     */
    public static void install(final ServletRequestAccess servletRequestAccess) {
        checkInstall(access, servletRequestAccess);
        access = servletRequestAccess;
    }

    public static ServletRequestAccess get() {
        return access;
    }

    /**
     * Descriptors name either ServletRequest or its HttpServletRequest subtype as the declaring
     * type, matching where each method is defined in the servlet API; the Http ones apply only to
     * HTTP requests.
     */
    final MegamorphicMethod getRequestURI = new MegamorphicMethod(
            "javax/servlet/http/HttpServletRequest.getRequestURI()Ljava/lang/String;");
    final MegamorphicMethod getLocalAddr = new MegamorphicMethod(
            "javax/servlet/ServletRequest.getLocalAddr()Ljava/lang/String;");
    final MegamorphicMethod getLocalPort = new MegamorphicMethod(
            "javax/servlet/ServletRequest.getLocalPort()I");
    final MegamorphicMethod getLocalName = new MegamorphicMethod(
            "javax/servlet/ServletRequest.getLocalName()Ljava/lang/String;");
    final MegamorphicMethod getServerName = new MegamorphicMethod(
            "javax/servlet/ServletRequest.getServerName()Ljava/lang/String;");
    final MegamorphicMethod getRemoteAddr = new MegamorphicMethod(
            "javax/servlet/ServletRequest.getRemoteAddr()Ljava/lang/String;");
    final MegamorphicMethod getRemoteUser = new MegamorphicMethod(
            "javax/servlet/http/HttpServletRequest.getRemoteUser()Ljava/lang/String;");
    final MegamorphicMethod getCookies = new MegamorphicMethod(
            "javax/servlet/http/HttpServletRequest.getCookies()[Ljavax/servlet/http/Cookie;");
    final MegamorphicMethod getSession = new MegamorphicMethod(
            "javax/servlet/http/HttpServletRequest.getSession()Ljavax/servlet/http/HttpSession;");
    final MegamorphicMethod getParameter = new MegamorphicMethod(
            "javax/servlet/ServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;");
    final MegamorphicMethod getParameterMap = new MegamorphicMethod(
            "javax/servlet/ServletRequest.getParameterMap()Ljava/util/Map;");
    final MegamorphicMethod getParameterValues = new MegamorphicMethod(
            "javax/servlet/ServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;");
    final MegamorphicMethod getParameterNames = new MegamorphicMethod(
            "javax/servlet/ServletRequest.getParameterNames()Ljava/util/Enumeration;");
    /**
     * A second getSession field is needed because the (Z) descriptor, with its boolean parameter,
     * names a different method from the no-argument getSession above.
     */
    final MegamorphicMethod getSessionCreate = new MegamorphicMethod(
            "javax/servlet/http/HttpServletRequest.getSession(Z)Ljavax/servlet/http/HttpSession;");
    final MegamorphicMethod getMethod = new MegamorphicMethod(
            "javax/servlet/http/HttpServletRequest.getMethod()Ljava/lang/String;");
    final MegamorphicMethod getHeader = new MegamorphicMethod(
            "javax/servlet/http/HttpServletRequest.getHeader(Ljava/lang/String;)Ljava/lang/String;");
    final MegamorphicMethod getHeaders = new MegamorphicMethod(
            "javax/servlet/http/HttpServletRequest.getHeaders(Ljava/lang/String;)Ljava/util/Enumeration;");
    final MegamorphicMethod getHeaderNames = new MegamorphicMethod(
            "javax/servlet/http/HttpServletRequest.getHeaderNames()Ljava/util/Enumeration;");
    final MegamorphicMethod getPathInfo = new MegamorphicMethod(
            "javax/servlet/http/HttpServletRequest.getPathInfo()Ljava/lang/String;");
    final MegamorphicMethod getPathTranslated = new MegamorphicMethod(
            "javax/servlet/http/HttpServletRequest.getPathTranslated()Ljava/lang/String;");
    final MegamorphicMethod getQueryString = new MegamorphicMethod(
            "javax/servlet/http/HttpServletRequest.getQueryString()Ljava/lang/String;");
    final MegamorphicMethod getRequestURL = new MegamorphicMethod(
            "javax/servlet/http/HttpServletRequest.getRequestURL()Ljava/lang/StringBuffer;");
    final MegamorphicMethod getServletPath = new MegamorphicMethod(
            "javax/servlet/http/HttpServletRequest.getServletPath()Ljava/lang/String;");
    final MegamorphicMethod getUserPrincipal = new MegamorphicMethod(
            "javax/servlet/http/HttpServletRequest.getUserPrincipal()Ljava/security/Principal;");
    final MegamorphicMethod getContentType = new MegamorphicMethod(
            "javax/servlet/ServletRequest.getContentType()Ljava/lang/String;");
    final MegamorphicMethod getInputStream = new MegamorphicMethod(
            "javax/servlet/ServletRequest.getInputStream()Ljavax/servlet/ServletInputStream;");

    /**
     * No null check or default is applied here or in any other accessor; each one returns the
     * forwarded call's result as it is.
     */
    public String getContentTypeOrNull(Object servletRequest) {
        return getContentType.invokeString(servletRequest);
    }

    public Object getUserPrincipalOrNull(Object httpServletRequest) {
        return getUserPrincipal.invoke(httpServletRequest);
    }

    /**
     * The answer comes from the getMethod field, whose descriptor names HttpServletRequest as its
     * declaring type; getMethod itself is not invoked here.
     */
    public boolean isHttpServletRequest(Object servletRequest) {
        return getMethod.isInstanceOf(servletRequest);
    }

    public String getServletPath(Object httpServletRequest) {
        return getServletPath.invokeString(httpServletRequest);
    }

    /**
     * The cast follows the descriptor's StringBuffer return type; a result of any other type would
     * fail here with ClassCastException.
     */
    public StringBuffer getRequestURL(Object httpServletRequest) {
        return (StringBuffer) getRequestURL.invoke(httpServletRequest);
    }

    public String getQueryStringOrNull(Object httpServletRequest) {
        return getQueryString.invokeString(httpServletRequest);
    }

    public String getPathTranslatedOrNull(Object httpServletRequest) {
        return getPathTranslated.invokeString(httpServletRequest);
    }

    public String getPathInfoOrNull(Object httpServletRequest) {
        return getPathInfo.invokeString(httpServletRequest);
    }

    /**
     * Both Enumeration results are raw, unparameterized types, so casting the elements falls to
     * the caller.
     */
    public Enumeration getHeaderNamesOrNull(Object httpServletRequest) {
        return (Enumeration) getHeaderNames.invoke(httpServletRequest);
    }

    public Enumeration getHeadersOrNull(Object httpServletRequest, String name) {
        return (Enumeration) getHeaders.invoke(httpServletRequest, name);
    }

    public String getHeader(Object httpServletRequest, String name) {
        return getHeader.invokeString(httpServletRequest, name);
    }

    public String getMethod(Object httpServletRequest) {
        return getMethod.invokeString(httpServletRequest);
    }

    public Enumeration getParameterNames(Object servletRequest) {
        return (Enumeration) getParameterNames.invoke(servletRequest);
    }

    public String[] getParameterValues(Object servletRequest, String name) {
        return (String[]) getParameterValues.invoke(servletRequest, name);
    }

    /**
     * The result is returned as Object rather than Map, which leaves the caller to cast it.
     */
    public Object getParameterMap(Object servletRequest) {
        return getParameterMap.invoke(servletRequest);
    }

    public String getParameterOrNull(Object servletRequest, String name) {
        return getParameter.invokeString(servletRequest, name);
    }

    public String getRequestURI(Object httpServletRequest) {
        return getRequestURI.invokeString(httpServletRequest);
    }

    public String getLocalAddr(Object servletRequest) {
        return getLocalAddr.invokeString(servletRequest);
    }

    /**
     * invokeInt matches the I (int) return in the descriptor, so the caller gets an int with no
     * cast, unlike the Object-returning accessors.
     */
    public int getLocalPort(Object servletRequest) {
        return getLocalPort.invokeInt(servletRequest);
    }

    public String getLocalName(Object servletRequest) {
        return getLocalName.invokeString(servletRequest);
    }

    public String getServerName(Object servletRequest) {
        return getServerName.invokeString(servletRequest);
    }

    public String getRemoteAddr(Object servletRequest) {
        return getRemoteAddr.invokeString(servletRequest);
    }

    public String getRemoteUserOrNull(Object httpServletRequest) {
        return getRemoteUser.invokeString(httpServletRequest);
    }

    /**
     * Cookies come back as Object[] because the element type, Cookie, is referenced only inside
     * the descriptor string; the caller must cast each element or handle it reflectively.
     */
    public Object[] getCookies(Object httpServletRequest) {
        return (Object[]) getCookies.invoke(httpServletRequest);
    }

    public Object getSessionOrNull(Object httpServletRequest) {
        return getSession.invoke(httpServletRequest);
    }

    /**
     * The boolean is forwarded as the single argument of the (Z) descriptor; the no-argument
     * overload above uses the separate getSession field.
     */
    public Object getSessionOrNull(Object httpServletRequest, boolean create) {
        return getSessionCreate.invoke(httpServletRequest, create);
    }

    /**
     * The stream is returned as Object although the descriptor declares ServletInputStream, so
     * reading it is up to the caller.
     */
    public Object getInputStream(Object servletRequest) {
        return getInputStream.invoke(servletRequest);
    }

}
