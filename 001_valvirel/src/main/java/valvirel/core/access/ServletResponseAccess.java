/*
 * Reads and writes a servlet response passed as Object, through the singleton installed by
 * Access.installAll. Each field names one response method by its descriptor, and the public method
 * with the same name forwards to it. Methods declared on ServletResponse work on any response.
 * Those on HttpServletResponse, which handle cookies, headers, redirects and errors, need an HTTP
 * response, and isHttpServletResponse tells the two kinds apart. getWriter returns Object, while
 * getOutputStream is cast to OutputStream.
 */
package valvirel.core.access;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Responses are passed as Object and their methods named by descriptors, as in
 * ServletRequestAccess.
 */
public class ServletResponseAccess extends Access {

    @KeepClassMember
    private static ServletResponseAccess access;

    public static void install(final ServletResponseAccess servletResponseAccess) {
        checkInstall(access, servletResponseAccess);
        access = servletResponseAccess;
    }

    public static ServletResponseAccess get() {
        return access;
    }

    /**
     * addCookie is declared by HttpServletResponse only, so its type check tells HTTP responses
     * apart.
     */
    final MegamorphicMethod addCookie = new MegamorphicMethod(
            "javax/servlet/http/HttpServletResponse.addCookie(Ljavax/servlet/http/Cookie;)V");
    /**
     * Content type, writer, output stream and content length come from ServletResponse, so they
     * work on non-HTTP responses as well.
     */
    final MegamorphicMethod getContentType = new MegamorphicMethod(
            "javax/servlet/ServletResponse.getContentType()Ljava/lang/String;");
    final MegamorphicMethod getWriter = new MegamorphicMethod(
            "javax/servlet/ServletResponse.getWriter()Ljava/io/PrintWriter;");
    final MegamorphicMethod getOutputStream = new MegamorphicMethod(
            "javax/servlet/ServletResponse.getOutputStream()Ljavax/servlet/ServletOutputStream;");
    final MegamorphicMethod setContentLength = new MegamorphicMethod(
            "javax/servlet/ServletResponse.setContentLength(I)V");
    final MegamorphicMethod setHeader = new MegamorphicMethod(
            "javax/servlet/http/HttpServletResponse.setHeader(Ljava/lang/String;Ljava/lang/String;)V");
    final MegamorphicMethod addHeader = new MegamorphicMethod(
            "javax/servlet/http/HttpServletResponse.addHeader(Ljava/lang/String;Ljava/lang/String;)V");
    final MegamorphicMethod sendRedirect = new MegamorphicMethod(
            "javax/servlet/http/HttpServletResponse.sendRedirect(Ljava/lang/String;)V");
    final MegamorphicMethod sendError = new MegamorphicMethod(
            "javax/servlet/http/HttpServletResponse.sendError(ILjava/lang/String;)V");

    public boolean isHttpServletResponse(Object servletResponse) {
        return addCookie.isInstanceOf(servletResponse);
    }

    public String getContentType(Object servletResponse) {
        return getContentType.invokeString(servletResponse);
    }

    /**
     * The PrintWriter comes back as Object. Under the servlet API, a response that has already
     * handed out its output stream throws IllegalStateException here.
     */
    public Object getWriter(Object servletResponse) throws IOException {
        return getWriter.invoke(servletResponse);
    }

    /**
     * ServletOutputStream extends OutputStream, so the stream is typed without naming it.
     */
    public OutputStream getOutputStream(Object servletResponse) throws IOException {
        return (OutputStream) getOutputStream.invoke(servletResponse);
    }

    public void setContentLength(Object servletResponse, int length) {
        setContentLength.invoke(servletResponse, length);
    }

    public void addCookie(Object httpServletResponse, Object cookie) {
        // The parameter is named for an HTTP response because addCookie is declared only on
        // HttpServletResponse. cookie must be a javax.servlet.http.Cookie, the type the descriptor
        // names.
        addCookie.invoke(httpServletResponse, cookie);
    }

    public void setHeader(Object httpServletResponse, String name, String value) {
        // setHeader replaces any existing values of name, while addHeader below adds one more
        // value next to them.
        setHeader.invoke(httpServletResponse, name, value);
    }

    public void addHeader(Object httpServletResponse, String name, String value) {
        addHeader.invoke(httpServletResponse, name, value);
    }

    public void sendRedirect(Object httpServletResponse, String location) throws IOException {
        // Under HttpServletResponse, this throws IllegalStateException if the response is already
        // committed.
        sendRedirect.invoke(httpServletResponse, location);
    }

    public void sendError(Object httpServletResponse, int status, String message) throws IOException {
        // status is an HTTP code such as 404, and message is sent as the error text.
        sendError.invoke(httpServletResponse, status, message);
    }

}
