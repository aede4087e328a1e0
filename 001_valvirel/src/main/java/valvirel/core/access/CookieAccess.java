/*
 * Reads and sets the fields of a servlet cookie passed as Object, through the singleton installed
 * by Access.installAll. Each MegamorphicMethod field is built once per instance from its
 * descriptor, and the public method with the same name calls it on the given cookie. get returns
 * null until install has run.
 */
package valvirel.core.access;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Cookies are passed as Object; each getter names javax.servlet.http.Cookie by descriptor.
 */
public class CookieAccess extends Access {

    @KeepClassMember
    private static CookieAccess access;

    public static void install(final CookieAccess cookieAccess) {
        checkInstall(access, cookieAccess);
        access = cookieAccess;
    }

    public static CookieAccess get() {
        return access;
    }

    /**
     * The getters use invokeString, which matches the String return type in their descriptors.
     */
    final MegamorphicMethod getName = new MegamorphicMethod(
            "javax/servlet/http/Cookie.getName()Ljava/lang/String;");
    final MegamorphicMethod getValue = new MegamorphicMethod(
            "javax/servlet/http/Cookie.getValue()Ljava/lang/String;");
    final MegamorphicMethod getDomain = new MegamorphicMethod(
            "javax/servlet/http/Cookie.getDomain()Ljava/lang/String;");
    final MegamorphicMethod getPath = new MegamorphicMethod(
            "javax/servlet/http/Cookie.getPath()Ljava/lang/String;");
    final MegamorphicMethod getComment = new MegamorphicMethod(
            "javax/servlet/http/Cookie.getComment()Ljava/lang/String;");
    final MegamorphicMethod setValue = new MegamorphicMethod(
            "javax/servlet/http/Cookie.setValue(Ljava/lang/String;)V");

    public String getName(Object cookie) {
        return getName.invokeString(cookie);
    }

    public String getValue(Object cookie) {
        return getValue.invokeString(cookie);
    }

    public String getDomain(Object cookie) {
        return getDomain.invokeString(cookie);
    }

    public String getPath(Object cookie) {
        return getPath.invokeString(cookie);
    }

    public String getComment(Object cookie) {
        return getComment.invokeString(cookie);
    }

    public void setValue(Object cookie, String value) {
        // The setValue descriptor returns void, so this uses plain invoke and ignores its result.
        setValue.invoke(cookie, value);
    }

}
