/*
 * Works with a servlet HTTP session passed as Object, through the singleton installed by
 * Access.installAll. Each field names one HttpSession method by its descriptor. The method with
 * the same name forwards the session and its arguments to it, and casts the result to the type the
 * descriptor returns.
 */
package valvirel.core.access;

import java.util.Enumeration;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Sessions are passed as Object; methods name javax.servlet.http.HttpSession by descriptor.
 */
public class HttpSessionAccess extends Access {

    @KeepClassMember
    private static HttpSessionAccess access;

    public static void install(final HttpSessionAccess httpSessionAccess) {
        checkInstall(access, httpSessionAccess);
        access = httpSessionAccess;
    }

    public static HttpSessionAccess get() {
        return access;
    }

    final MegamorphicMethod getId = new MegamorphicMethod(
            "javax/servlet/http/HttpSession.getId()Ljava/lang/String;");
    final MegamorphicMethod isNew = new MegamorphicMethod(
            "javax/servlet/http/HttpSession.isNew()Z");
    final MegamorphicMethod getAttribute = new MegamorphicMethod(
            "javax/servlet/http/HttpSession.getAttribute(Ljava/lang/String;)Ljava/lang/Object;");
    final MegamorphicMethod setAttribute = new MegamorphicMethod(
            "javax/servlet/http/HttpSession.setAttribute(Ljava/lang/String;Ljava/lang/Object;)V");
    final MegamorphicMethod getAttributeNames = new MegamorphicMethod(
            "javax/servlet/http/HttpSession.getAttributeNames()Ljava/util/Enumeration;");
    final MegamorphicMethod invalidate = new MegamorphicMethod(
            "javax/servlet/http/HttpSession.invalidate()V");

    public String getId(Object httpSession) {
        return getId.invokeString(httpSession);
    }

    public boolean isNew(Object httpSession) {
        // The descriptor returns a primitive boolean (Z); the result comes back as Object, is cast
        // to Boolean and is then unboxed.
        return (Boolean) isNew.invoke(httpSession);
    }

    public Object getAttribute(Object httpSession, String name) {
        // Returns whatever the session holds under name, as a plain Object.
        return getAttribute.invoke(httpSession, name);
    }

    public void setAttribute(Object httpSession, String name, Object value) {
        setAttribute.invoke(httpSession, name, value);
    }

    public Enumeration getAttributeNames(Object httpSession) {
        // Returns a raw Enumeration, so callers cast each attribute name themselves.
        return (Enumeration) getAttributeNames.invoke(httpSession);
    }

    public void invalidate(Object httpSession) {
        invalidate.invoke(httpSession);
    }

}
