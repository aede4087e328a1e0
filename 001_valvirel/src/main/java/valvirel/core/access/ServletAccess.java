/*
 * Invokes javax.servlet.Servlet.service on a servlet, request and response passed as Object,
 * through the singleton installed once by Access.installAll.
 */
package valvirel.core.access;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Calls a servlet's service method; the servlet, request and response are passed as Object.
 */
public class ServletAccess extends Access {

    @KeepClassMember
    private static ServletAccess access;

    public static void install(final ServletAccess servletAccess) {
        checkInstall(access, servletAccess);
        access = servletAccess;
    }

    public static ServletAccess get() {
        return access;
    }

    /**
     * The descriptor uses the plain ServletRequest and ServletResponse types, so HTTP and non-HTTP
     * servlets both go through this one call.
     */
    final MegamorphicMethod service = new MegamorphicMethod(
            "javax/servlet/Servlet.service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V");

    /**
     * Whatever the servlet throws, such as ServletException or IOException, reaches the caller.
     */
    public void service(Object servlet, Object request, Object response) throws Exception {
        service.invoke(servlet, request, response);
    }

}
