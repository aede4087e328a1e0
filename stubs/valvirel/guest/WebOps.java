// Stand-in for a servlet container and the libraries the recompiler rewrites (Jetty's filter chain
// and request/response classes, Spring's argument resolvers, Jackson, JAXB, ServletInputStream):
// a small web application in embedded Jetty whose calls go to the hooks the rewritten classes call.
package guest;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;

import valvirel.core.servlet.CommonServletTrampolineImpl;
import valvirel.core.servlet.SanitizationTrampolineImpl;
import valvirel.core.tainting.CommonURLCoderTrampolineImpl;

/**
 * Starts one Jetty server on the loopback address and blocks in join until it stops. Every request
 * reaches the filter or servlet through a wrapper that hands it to the servlet hook. The
 * application then makes its request and response calls through the hooks, with the library hooks
 * looked up by name and invoked reflectively.
 */
public final class WebOps {

    private static final CommonServletTrampolineImpl SERVLET = new CommonServletTrampolineImpl();
    private static final SanitizationTrampolineImpl LIBRARIES = new SanitizationTrampolineImpl();
    private static final CommonURLCoderTrampolineImpl URL_CODER = new CommonURLCoderTrampolineImpl();

    private WebOps() {
    }

    /**
     * serve port: serves on 127.0.0.1:port. GET / (a link and a form), /submit?msg, GET /echo?q
     * (q, header X-Client and the cookies in HTML), GET /go?to (redirect), GET /account (BASIC login
     * bob:secret), GET /pref?cookie&amp;header (sets cookie pref / header X-Pref; a filter), POST /json
     * (Jackson), POST /xml (JAXB, &lt;note&gt;&lt;text&gt;..&lt;/text&gt;&lt;/note&gt;), POST /upload
     * (multipart, read by lines), GET /item/{id}?q (Spring's path variable and request parameter).
     */
    public static void serve(String[] args) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
        context.setClassLoader(WebOps.class.getClassLoader());
        context.setSecurityHandler(login());
        context.addFilter(new FilterHolder(new RoutedFilter(new PrefFilter())), "/pref", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new RoutedServlet(new App())), "/*");
        server.setHandler(context);
        server.start();
        System.out.println("serving http://127.0.0.1:" + args[0] + "/");
        server.join();
    }

    private static ConstraintSecurityHandler login() {
        UserStore users = new UserStore();
        users.addUser("bob", Credential.getCredential("secret"), new String[] {"user"});
        HashLoginService service = new HashLoginService("web");
        service.setUserStore(users);
        Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
        constraint.setAuthenticate(true);
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec("/account");
        mapping.setConstraint(constraint);
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.setAuthenticator(new BasicAuthenticator());
        security.setLoginService(service);
        security.addConstraintMapping(mapping);
        return security;
    }

    /** Jetty's call of the application's filter, as rewritten: through the doFilter hook. */
    private static final class RoutedFilter implements Filter {
        private final Filter filter;

        RoutedFilter(Filter filter) {
            this.filter = filter;
        }

        /**
         * Jetty calls init and destroy on this wrapper only, and neither is passed on, so the
         * wrapped filter never gets them, as it would if it were registered itself.
         */
        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            try {
                SERVLET.doFilter(filter, request, response, chain);
            } catch (IOException | ServletException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }

        @Override
        public void destroy() {
        }
    }

    /** Jetty's call of the application's servlet, as rewritten: through the service hook. */
    private static final class RoutedServlet extends GenericServlet {
        /**
         * Jetty initialises only this wrapper; the wrapped servlet is never given init, so its
         * getServletConfig stays null, unlike a servlet Jetty holds itself.
         */
        private final Servlet servlet;

        RoutedServlet(Servlet servlet) {
            this.servlet = servlet;
        }

        @Override
        public void service(ServletRequest request, ServletResponse response) throws IOException, ServletException {
            try {
                SERVLET.service(servlet, request, response);
            } catch (IOException | ServletException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
    }

    /** Sets the preferences it is given as a cookie and a header, and answers itself. */
    private static final class PrefFilter implements Filter {
        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void doFilter(ServletRequest rq, ServletResponse rs, FilterChain chain) throws IOException {
            HttpServletRequest req = (HttpServletRequest) rq;
            HttpServletResponse res = (HttpServletResponse) rs;
            String cookie = SERVLET.getParameter(req, "cookie");
            if (cookie != null) {
                SERVLET.addCookie(res, new Cookie("pref", cookie));
            }
            String header = SERVLET.getParameter(req, "header");
            if (header != null) {
                SERVLET.setHeader(res, "X-Pref", header);
            }
            PrintWriter out = out(res, "text/plain");
            out.println("preferences handled");
            out.close();
        }

        @Override
        public void destroy() {
        }
    }

    /** The application; each request and response call is the one the rewritten call site makes. */
    private static final class App extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            String path = SERVLET.getRequestURI(req);
            try {
                if (path.startsWith("/item/")) {
                    item(req, res, path.substring("/item/".length()));
                } else if (path.equals("/")) {
                    SERVLET.getSession(req, true);
                    page(res, "<a href=\"/submit?msg=link\">link</a>\n<form method=\"post\" action=\"/submit\">"
                            + "<input name=\"msg\"><button>send</button></form>");
                } else if (path.equals("/submit")) {
                    res.setContentType("text/html");
                    ServletOutputStream out = (ServletOutputStream) SERVLET.getOutputStream(res);
                    out.println(TaintOps.concat("<html><body>submitted ", SERVLET.getParameter(req, "msg"),
                            " <a href=\"/submit\">again</a></body></html>"));
                    out.close();
                } else if (path.equals("/echo")) {
                    echo(req, res);
                } else if (path.equals("/go")) {
                    SERVLET.sendRedirect(res, SERVLET.getParameter(req, "to"));
                } else if (path.equals("/account")) {
                    HttpSession session = (HttpSession) SERVLET.getSession(req, true);
                    text(res, "hello " + req.getRemoteUser() + ", session " + session.getId());
                } else if (path.equals("/json")) {
                    ObjectMapper mapper = new ObjectMapper();
                    InputStream in = (InputStream) SERVLET.getInputStream(req);
                    Object map = mapper.readValue(in, Map.class);
                    text(res, "json " + library("objectMapper_readMapAndClose_impl", mapper, in, mapper.constructType(Map.class), map));
                } else if (path.equals("/xml")) {
                    Unmarshaller unmarshaller = JAXBContext.newInstance(Note.class).createUnmarshaller();
                    InputStream in = (InputStream) SERVLET.getInputStream(req);
                    Object note = unmarshaller.unmarshal(in);
                    text(res, "xml " + library("unmarshallerImpl_unmarshal0_inputStream_impl", unmarshaller, in, null, note));
                } else if (path.equals("/upload")) {
                    InputStream in = (InputStream) SERVLET.getInputStream(req);
                    byte[] line = new byte[4096];
                    int lines = 0;
                    while ((Integer) library("servletInputStream_readLine_impl", in, line, 0, line.length) != -1) {
                        lines++;
                    }
                    text(res, "upload " + lines + " lines");
                } else {
                    res.sendError(404);
                }
            } catch (Exception e) {
                // what the application's error handling shows of the library's exception
                res.setStatus(400);
                text(res, "error " + e);
            }
        }

        private void echo(HttpServletRequest req, HttpServletResponse res) throws Exception {
            String q = SERVLET.getParameter(req, "q");
            String client = SERVLET.getHeader(req, "X-Client");
            Object[] cookies = SERVLET.getCookies(req);
            PrintWriter out = out(res, "text/html");
            out.print("<html><body><p>");
            out.print(q);
            out.print("</p><p>client ");
            out.print(client);
            out.print("</p><p>cookies");
            for (int i = 0; cookies != null && i < cookies.length; i++) {
                out.print(" ");
                out.print(((Cookie) cookies[i]).getName());
                out.print("=");
                out.print(((Cookie) cookies[i]).getValue());
            }
            out.println("</p></body></html>");
            out.close();
        }

        /** A Spring handler method item(@PathVariable id, @RequestParam q). */
        private void item(HttpServletRequest req, HttpServletResponse res, String id) throws Exception {
            library("frameworkServlet_service_impl", this, req, res);
            // URLDecoder.decode as rewritten: the decoded value keeps the taint of the path
            Object idValue = library("pathVariableMethodArgumentResolver_resolveName", null, "id", null, null,
                    URL_CODER.decode(id, "UTF-8", URLDecoder.decode(id, StandardCharsets.UTF_8)));
            Object q = library("requestParamMethodArgumentResolver_resolveName", null, "q", null, null, req.getParameter("q"));
            text(res, "item " + idValue + " q " + q);
        }
    }

    @XmlRootElement(name = "note")
    public static final class Note {
        public String text;

        @Override
        public String toString() {
            return "note " + text;
        }
    }

    private static PrintWriter out(HttpServletResponse res, String contentType) throws IOException {
        res.setContentType(contentType);
        try {
            return (PrintWriter) SERVLET.getWriter(res);
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void page(HttpServletResponse res, String body) throws IOException {
        PrintWriter out = out(res, "text/html");
        out.println("<html><body>" + body + "</body></html>");
        out.close();
    }

    private static void text(HttpServletResponse res, String s) throws IOException {
        PrintWriter out = out(res, "text/plain");
        out.println(s);
        out.close();
    }

    /** The call of a SanitizationTrampolineImpl hook that the rewritten library makes. */
    private static Object library(String hook, Object... args) throws Exception {
        for (Method m : SanitizationTrampolineImpl.class.getDeclaredMethods()) {
            if (m.getName().equals(hook)) {
                m.setAccessible(true);
                try {
                    return m.invoke(LIBRARIES, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Exception) {
                        throw (Exception) e.getCause();
                    }
                    throw (Error) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(hook);
    }
}
