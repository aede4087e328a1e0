/*
 * Invokes javax.servlet.Filter.doFilter on objects passed as Object, through a singleton installed
 * once by Access.installAll and read back with get.
 */
package valvirel.core.access;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Calls a filter's doFilter; the filter, request, response and chain are passed as Object.
 */
public class FilterAccess extends Access {

    @KeepClassMember
    private static FilterAccess access;

    public static void install(final FilterAccess filterAccess) {
        checkInstall(access, filterAccess);
        access = filterAccess;
    }

    public static FilterAccess get() {
        return access;
    }

    /**
     * The descriptor fixes the order of the arguments: request, then response, then chain.
     */
    final MegamorphicMethod doFilter = new MegamorphicMethod(
            "javax/servlet/Filter.doFilter(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;"
                    + "Ljavax/servlet/FilterChain;)V");

    /**
     * Whatever the filter throws, such as ServletException or IOException, reaches the caller.
     */
    public void doFilter(Object filter, Object request, Object response, Object chain) throws Exception {
        doFilter.invoke(filter, request, response, chain);
    }

}
