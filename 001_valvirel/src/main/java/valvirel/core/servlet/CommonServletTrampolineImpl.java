/*
 * Routes the hooked servlet calls to the static request and response traps. Each method passes its
 * arguments on unchanged and returns the trap's result. Checked exceptions from the filter,
 * service, writer, stream and redirect traps reach the hooked call. Request, response, servlet,
 * filter and chain are typed Object, so the class names no servlet API type and keeps no state of
 * its own.
 */
package valvirel.core.servlet;

/**
 * The hooks of the rewritten servlet classes: a filter's doFilter, a servlet's service and the
 * request and response calls of the application go to the servlet traps.
 */
public class CommonServletTrampolineImpl {

    /**
     * The whole filter invocation, including the chain, runs inside the trap, and the chain object
     * is handed on as received.
     */
    public void doFilter(Object filter, Object request, Object response, Object chain) throws Exception {
        ServletRequestTraps.doFilter(filter, request, response, chain);
    }

    public void service(Object servlet, Object request, Object response) throws Exception {
        ServletRequestTraps.servletService(servlet, request, response);
    }

    public String getParameter(Object request, String name) {
        return ServletRequestTraps.getParameter(request, name);
    }

    public String getHeader(Object request, String name) {
        return ServletRequestTraps.getHeader(request, name);
    }

    public Object[] getCookies(Object request) {
        return ServletRequestTraps.getCookies(request);
    }

    public String getQueryString(Object request) {
        return ServletRequestTraps.getQueryString(request);
    }

    public String getRequestURI(Object request) {
        return ServletRequestTraps.getRequestURI(request);
    }

    /**
     * The create flag is passed through, so the caller still decides whether a session is made.
     */
    public Object getSession(Object request, boolean create) {
        return ServletRequestTraps.getSession(request, create);
    }

    public Object getInputStream(Object request) {
        return ServletRequestTraps.getInputStream(request);
    }

    public Object getWriter(Object response) throws Exception {
        return ServletResponseTraps.invokeGetWriter(response);
    }

    public Object getOutputStream(Object response) throws Exception {
        return ServletResponseTraps.invokeGetOutputStream(response);
    }

    public void addCookie(Object response, Object cookie) {
        ServletResponseTraps.addCookie(response, cookie);
    }

    public void setHeader(Object response, String name, String value) {
        ServletResponseTraps.setHeader(response, name, value);
    }

    public void sendRedirect(Object response, String location) throws Exception {
        ServletResponseTraps.sendRedirect(response, location);
    }
}
