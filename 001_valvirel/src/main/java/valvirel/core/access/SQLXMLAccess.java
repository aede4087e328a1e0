/*
 * Exposes a single operation, reading an SQLXML value as a String, through a process-wide instance
 * that install sets once and get returns.
 */
package valvirel.core.access;

import drlvm.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class SQLXMLAccess extends Access {

    @KeepClassMember
    private static SQLXMLAccess access;

    public static void install(final SQLXMLAccess sqlxmlAccess) {
        checkInstall(access, sqlxmlAccess);
        access = sqlxmlAccess;
    }

    public static SQLXMLAccess get() {
        return access;
    }

    /**
     * Unlike the servlet descriptors, this one also receives a self-test key and the loader from
     * getPlatformLoader; EMPTY_ARGS supplies the empty argument list its () descriptor expects.
     */
    final MegamorphicMethod getString =
        new MegamorphicMethod(BuiltInSelfTest.SQL, getPlatformLoader(), "java/sql/SQLXML.getString()Ljava/lang/String;");

    public String getString(final Object sqlxml) {
        return getString.invokeString(sqlxml, MethodAccess.EMPTY_ARGS);
    }

}
