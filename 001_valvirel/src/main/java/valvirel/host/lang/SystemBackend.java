/*
 * Gives guest code its view of the host's system state: environment variables, properties, the
 * class path, time, array copies, standard stream fields and a few host JDK methods reached by
 * descriptor. A static block runs once and fixes the shared property names, the platform's library
 * path variable, and whether the launch flag is set. getenv uses that flag and that variable to
 * swap in a saved library path. setPropertyIfShared and getSharedPropertyArray both read the same
 * hand-kept name list. Most other methods forward straight to System, Boolean, Math or the
 * Container singleton.
 */
package valvirel.host.lang;

import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.FileUtils;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.cartridges.RuntimeEnvironment;
import valvirel.host.jvc.Container;

@Inaccessible
public final class SystemBackend {

    // do not instantiate this class
    private SystemBackend() {
    }

    // ===========================================================================================
    //   Class fields
    // ===========================================================================================

    // List of System properties shared between the host and the guest
    private static final ArrayList<String> sharedPropertyList;
    /**
     * Same names as sharedPropertyList, copied into an array once in the static block.
     */
    private static final String[] sharedPropertyArray;

    /**
     * True only when the flag "com.obnonex.LauncherPackPath" has a non-null value; only then does
     * getenv look for the saved library path variable.
     */
    private static final boolean LAUNCHED_WITH_JLP;
    private static final String OBNONEX_ORIGINAL_LIBRARY_PATH_VAR = "OBNONEX_ORIGINAL_LIBRARY_PATH";
    /**
     * Assigned once in the static block: "LIBPATH" for the first JREInfo/OSInfo combination,
     * "PATH" on Windows-compatible hosts, and "LD_LIBRARY_PATH" everywhere else.
     */
    private static String LIBRARY_PATH_VAR;

    /**
     * Built from a method descriptor string; both handles are later invoked with a null receiver.
     */
    private static final MethodAccess SYSTEM_GET_ENCODING;
    private static final MethodAccess SYSTEM_GET_PROPERTY_LIST;

    static {
        sharedPropertyList = new ArrayList<String>();
        LAUNCHED_WITH_JLP = (Flag.getValue("com.obnonex.LauncherPackPath") != null);
        // The list is maintained by hand
        sharedPropertyList.add("java.net.preferIPv4Stack");
        sharedPropertyList.add("java.net.preferIPv6Addresses");
        sharedPropertyList.add("java.security.krb5.conf");
        sharedPropertyList.add("java.security.krb5.kdc");
        sharedPropertyList.add("java.security.krb5.realm");
        sharedPropertyList.add("user.dir");
        sharedPropertyList.add("file.encoding");
        sharedPropertyList.add("javax.net.ssl.keyStore");
        sharedPropertyList.add("javax.net.ssl.keyStorePassword");
        sharedPropertyList.add("javax.net.ssl.trustStore");
        sharedPropertyList.add("javax.net.ssl.trustStorePassword");
        sharedPropertyArray = sharedPropertyList.toArray(new String[sharedPropertyList.size()]);

        // The first branch is tested before the Windows check, so that combination wins even if it
        // were also Windows-compatible.
        if (JREInfo.getHostInfo().isIBM() && OSInfo.getHostInfo() == OSInfo.AIX) {
            LIBRARY_PATH_VAR = "LIBPATH";
        } else if (OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)) {
            LIBRARY_PATH_VAR = "PATH";
        } else {
            LIBRARY_PATH_VAR = "LD_LIBRARY_PATH";
        }

        SYSTEM_GET_ENCODING = new MethodAccess<String>(
            BuiltInSelfTest.IO,
            "java/lang/System.getEncoding(I)Ljava/lang/String;"
        );

        SYSTEM_GET_PROPERTY_LIST = new MethodAccess<String>(
            BuiltInSelfTest.IO,
            "java/lang/System.getPropertyList()[Ljava/lang/String;"
        );
    }

    // ===========================================================================================
    //   Private Helper Methods
    // ===========================================================================================

    private static boolean equalsEnvVarNames(String n1, String n2) {
        // On Windows-compatible hosts "Path" and "PATH" name the same variable, so the match
        // ignores case there.
        return  OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)
            ?  n1.equalsIgnoreCase(n2)
            :  n1.equals(n2);
    }

    // ===========================================================================================
    //   System Methods
    // ===========================================================================================

    public static String[][] getenv() {
        Map<String, String> envs = System.getenv();

        if (envs == null)
            return null;

        String[][] ret = new String[envs.size()][];
        Iterator<String> it = envs.keySet().iterator();
        int i = 0;
        int retSize = 0;
        String javaLibraryPath = null;

        // First pass copies every pair into ret except the saved-path variable, whose value is
        // held back; retSize counts the rows actually filled.
        while (it.hasNext() && i < ret.length) {
            String k = it.next();
            String v = envs.get(k);

            if (LAUNCHED_WITH_JLP && equalsEnvVarNames(k, OBNONEX_ORIGINAL_LIBRARY_PATH_VAR)) {
                javaLibraryPath = v;
            } else {
                ret[retSize++] = new String[]{k, v};
            }
            i++;
        }

        // Second pass replaces the value of the library path row with the saved one. For example,
        // LD_LIBRARY_PATH=/x plus OBNONEX_ORIGINAL_LIBRARY_PATH=/y gives a single
        // LD_LIBRARY_PATH=/y row. If the host has no library path row, the saved value is not
        // added.
        if (LAUNCHED_WITH_JLP && javaLibraryPath != null) {
            // An empty saved value drops the library path row instead of setting it to an empty
            // string, so the result is one row shorter when the host has that row.
            String[][] withLibraryPath = new String[retSize][];
            int j = 0;

            for (i = 0; i < retSize; i++) {
                String k = ret[i][0];
                String v = ret[i][1];

                if (equalsEnvVarNames(k, LIBRARY_PATH_VAR)) {
                    if (javaLibraryPath.isEmpty()) {
                        continue;
                    }
                    v = javaLibraryPath;
                }
                withLibraryPath[j++] = new String[]{k, v};
            }
            // Trims the array to j, the rows actually kept.
            ret = Arrays.copyOf(withLibraryPath, j);
        }
        return ret;
    }

    public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static int identityHashCode(Object obj) {
        return System.identityHashCode(obj);
    }

    public static long nanoTime() {
        return System.nanoTime();
    }

    public static String getHostProperty(String key) {
        return System.getProperty(key);
    }

    public static String getJvcRuntimePath(String jvcRuntimePath) {
        String containerHome = RuntimeEnvironment.getInstance().getContainerHomePath();
        // Null becomes the container home and a relative path is resolved under it. For example,
        // "lib" with home "/opt/c" becomes "/opt/c/lib". An absolute path comes back unchanged.
        if (jvcRuntimePath == null) {
            jvcRuntimePath = containerHome;
        } else if (!new File(jvcRuntimePath).isAbsolute()) {
            jvcRuntimePath = new File(containerHome, jvcRuntimePath).getPath();
        }
        return jvcRuntimePath;
    }

    public static Object[] getProperties() {
        Object[] properties = new Object[2];
        Properties hostProperties = Container.instance().getJvcProperties();

        // Index i of the names array pairs with index i of the values array, because keySet and
        // values walk the same unmodified table. toArray into String[] throws ArrayStoreException
        // if any key or value is not a String.
        String[] propertyNames = hostProperties.keySet().toArray(new String[hostProperties.size()]);
        String[] propertyValues = hostProperties.values().toArray(new String[hostProperties.size()]);

        properties[0] = propertyNames;
        properties[1] = propertyValues;
        return properties;
    }

    public static String mapLibraryName(String libname) {
        return System.mapLibraryName(libname);
    }

    public static String getClassPathString() {
        String ret = Container.instance().getClasspath();
        if (ret != null) {
            return ret;
        }
        return "";
    }

    public static boolean getObnonexBoolean(String name) {
        return Boolean.getBoolean(name);
    }

    public static int randomHashSeed(Object obj) {
        while (true) {
            double d = Math.random();
            // The cast keeps only the low 32 bits of the double's bit pattern. A zero result is
            // drawn again, so 0 is never returned.
            int seed = (int) Double.doubleToLongBits(d);
            if (seed != 0) {
                return seed;
            }
        }
    }

    public static String expandMainArgument(String arg) {
        // Only arguments beginning with "~" go to FileUtils.expandHome; everything else comes back
        // as given.
        if (arg.startsWith("~")) {
            arg = FileUtils.expandHome(arg);
        }
        return arg;
    }

    public static void setSTDIO(Class target, String name, Object value) {
        try {
            Field field = target.getDeclaredField(name);
            // Writes the static field directly through its base and offset rather than through
            // Field.set.
            UnsafeUtils.putObject(UnsafeUtils.staticFieldBase(field), UnsafeUtils.staticFieldOffset(field), value);
        } catch (Throwable e) {
            // Any failure in the field lookup or the write is asserted and then raised as
            // InternalError.
            VMLog.__assert(false, e);
            throw new InternalError("STDIO error");
        }
    }

    public static String[] getSharedPropertyArray() {
        return SystemBackend.sharedPropertyArray;
    }

    public static void setPropertyIfShared(String key, String value) {
        // Keys not in the shared list are ignored, so guest writes reach host System properties
        // only for those names.
        if (isSharedProperty(key)) {
            System.getProperties().setProperty(key, value);
        }
    }

    private static boolean isSharedProperty(String key) {
        return SystemBackend.sharedPropertyList.contains(key);
    }

    public static String getEncoding(int charset) {
        // Both of these forward to the host JDK methods named by the descriptors built in the
        // static block.
        return SYSTEM_GET_ENCODING.invokeString(null, charset);
    }

    public static String[] getPropertyList() {
        return (String[]) SYSTEM_GET_PROPERTY_LIST.invoke(null);
    }
}
