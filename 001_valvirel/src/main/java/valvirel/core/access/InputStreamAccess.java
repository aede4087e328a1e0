/*
 * Calls ServletInputStream.readLine on a stream passed as Object, through the singleton installed
 * by Access.installAll.
 */
package valvirel.core.access;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Reaches the original readLine of a javax.servlet.ServletInputStream passed as Object.
 */
public class InputStreamAccess extends Access {

    @KeepClassMember
    private static InputStreamAccess access;

    public static void install(final InputStreamAccess inputStreamAccess) {
        checkInstall(access, inputStreamAccess);
        access = inputStreamAccess;
    }

    public static InputStreamAccess get() {
        return access;
    }

    final MegamorphicMethod readLine = new MegamorphicMethod(
            "javax/servlet/ServletInputStream.readLine([BII)I");

    /**
     * Returns the number of bytes read, or -1 at the end of the stream.
     */
    public int servletInputStream_readLine(Object servletInputStream, byte[] b, int off, int len) {
        // Like ServletInputStream.readLine, this reads into b starting at off, takes at most len
        // bytes and stops after a newline.
        return readLine.invokeInt(servletInputStream, b, off, len);
    }

}
