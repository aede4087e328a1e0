/*
 * Calls JSP context methods on objects passed as Object, through the singleton installed by
 * Access.installAll. Results come back as Object, so callers cast them to ServletResponse or
 * JspWriter themselves.
 */
package valvirel.core.access;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * JSP contexts are passed as Object; methods name javax.servlet.jsp types by descriptor.
 */
public class JspContextAccess extends Access {

    @KeepClassMember
    private static JspContextAccess access;

    public static void install(final JspContextAccess jspContextAccess) {
        checkInstall(access, jspContextAccess);
        access = jspContextAccess;
    }

    public static JspContextAccess get() {
        return access;
    }

    final MegamorphicMethod getResponse = new MegamorphicMethod(
            "javax/servlet/jsp/PageContext.getResponse()Ljavax/servlet/ServletResponse;");
    final MegamorphicMethod getOut = new MegamorphicMethod(
            "javax/servlet/jsp/JspContext.getOut()Ljavax/servlet/jsp/JspWriter;");
    final MegamorphicMethod popBody = new MegamorphicMethod(
            "javax/servlet/jsp/JspContext.popBody()Ljavax/servlet/jsp/JspWriter;");

    /**
     * getResponse is declared by PageContext, the JspContext of servlet JSPs.
     */
    public Object getResponse(Object pageContext) {
        return getResponse.invoke(pageContext);
    }

    public Object getOut(Object jspContext) {
        // getOut and popBody are declared by JspContext, so they work on any JSP context, not only
        // on a PageContext.
        return getOut.invoke(jspContext);
    }

    public Object popBody(Object jspContext) {
        // Following JspContext, this returns the writer that was current before the last pushBody.
        return popBody.invoke(jspContext);
    }

}
