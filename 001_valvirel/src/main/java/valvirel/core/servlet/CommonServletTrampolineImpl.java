package valvirel.core.servlet;

import java.util.Enumeration;

/**
 * The hooks of the rewritten servlet classes: a filter's doFilter, a servlet's service and the
 * request and response calls of the application go to the servlet traps.
 */
public class CommonServletTrampolineImpl {

    public void doFilter(Object filter, Object request, Object response, Object chain) throws Exception {
        ServletRequestTraps.doFilter(filter, request, response, chain);
    }

    public void service(Object servlet, Object request, Object response) throws Exception {
        ServletRequestTraps.servletService(servlet, request, response);
    }

    public String getParameter(Object request, String name) {
        return ServletRequestTraps.getParameter(request, name);
    }

    public String[] getParameterValues(Object request, String name) {
        return ServletRequestTraps.getParameterValues(request, name);
    }

    public Object getParameterMap(Object request) {
        return ServletRequestTraps.getParameterMap(request);
    }

    public Enumeration<String> getParameterNames(Object request) {
        return ServletRequestTraps.getParameterNames(request);
    }

    public String getHeader(Object request, String name) {
        return ServletRequestTraps.getHeader(request, name);
    }

    public Enumeration<String> getHeaders(Object request, String name) {
        return ServletRequestTraps.getHeaders(request, name);
    }

    public Enumeration<String> getHeaderNames(Object request) {
        return ServletRequestTraps.getHeaderNames(request);
    }

    public Object[] getCookies(Object request) {
        return ServletRequestTraps.getCookies(request);
    }

    public String getMethod(Object request) {
        return ServletRequestTraps.getMethod(request);
    }

    public String getQueryString(Object request) {
        return ServletRequestTraps.getQueryString(request);
    }

    public String getPathInfo(Object request) {
        return ServletRequestTraps.getPathInfo(request);
    }

    public String getPathTranslated(Object request) {
        return ServletRequestTraps.getPathTranslated(request);
    }

    public String getRequestURI(Object request) {
        return ServletRequestTraps.getRequestURI(request);
    }

    public StringBuffer getRequestURL(Object request) {
        return ServletRequestTraps.getRequestURL(request);
    }

    public String getServletPath(Object request) {
        return ServletRequestTraps.getServletPath(request);
    }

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

    public Object getOut(Object jspContext) {
        return ServletResponseTraps.invokeGetOut(jspContext);
    }

    public Object popBody(Object jspContext) {
        return ServletResponseTraps.invokePopBody(jspContext);
    }

    public void setContentLength(Object response, int length) {
        ServletResponseTraps.setContentLength(response, length);
    }

    public void addCookie(Object response, Object cookie) {
        ServletResponseTraps.addCookie(response, cookie);
    }

    public void addHeader(Object response, String name, String value) {
        ServletResponseTraps.addHeader(response, name, value);
    }

    public void setHeader(Object response, String name, String value) {
        ServletResponseTraps.setHeader(response, name, value);
    }

    public void sendRedirect(Object response, String location) throws Exception {
        ServletResponseTraps.sendRedirect(response, location);
    }
}
