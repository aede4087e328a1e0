/*
 * Classifies the host OS once, at class load. The host name and process id are looked up on first
 * use and cached under the class lock.
 */
package valvirel.core.recompiler;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The host operating system, and the host name and process id shown in security events. The
 * lower-case name of each constant is its ARMR "os" constant (e.g. linux, windows, mac).
 */
public enum OSInfo {

    LINUX, WINDOWS, MAC, AIX, SOLARIS, UNKNOWN;

    private static final OSInfo HOST = fromName(System.getProperty("os.name", ""));

    private static String hostName;
    private static boolean hostNameResolved;
    private static String processID;

    static OSInfo fromName(String osName) {
        // Matched by prefix on the lower-cased os.name: "Mac OS X" gives MAC and "SunOS" gives
        // SOLARIS. Anything else, the empty default included, gives UNKNOWN.
        String name = osName.toLowerCase();
        if (name.startsWith("windows")) {
            return WINDOWS;
        } else if (name.startsWith("linux")) {
            return LINUX;
        } else if (name.startsWith("mac") || name.startsWith("darwin")) {
            return MAC;
        } else if (name.startsWith("aix")) {
            return AIX;
        } else if (name.startsWith("sunos") || name.startsWith("solaris")) {
            return SOLARIS;
        }
        return UNKNOWN;
    }

    public static OSInfo getHostInfo() {
        return HOST;
    }

    public boolean isCompatible(OSInfo that) {
        // Only the same constant matches, so UNKNOWN is compatible only with UNKNOWN.
        return this == that;
    }

    /**
     * @return whether the local host name cannot be resolved
     */
    public static boolean isUnknownHostName() {
        return getHostName() == null;
    }

    /**
     * @return the local host name, or null when it cannot be resolved
     */
    public static synchronized String getHostName() {
        // The flag, not a null check, marks a finished lookup, so a failed resolution is cached as
        // null and never retried.
        if (!hostNameResolved) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException | SecurityException e) {
                hostName = null;
            }
            hostNameResolved = true;
        }
        return hostName;
    }

    /**
     * @return the process id, the part of the runtime name ("pid@host") before '@'
     */
    public static synchronized String getProcessID() {
        if (processID == null) {
            String name = ManagementFactory.getRuntimeMXBean().getName();
            // Computed once; a runtime name of "12345@host" gives "12345".
            processID = name.substring(0, name.indexOf('@'));
        }
        return processID;
    }
}
