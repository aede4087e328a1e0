// Stand-in for the container VM's internal log (drlvm.misc.VMLog). When the System property
// com.obnonex.debug.log names a file, every level is appended to it; otherwise only errors and
// warnings go to stderr. __assert is checked only when com.obnonex.debug.enable_asserts is true.
package drlvm.misc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class VMLog {

    private static String logName;
    private static PrintStream logFile;

    private VMLog() {
    }

    public static void debug(Object msg) { log("DEBUG", null, msg, null, false); }
    public static void debug(LogCategory c, Object msg) { log("DEBUG", c, msg, null, false); }
    public static void debugWithTrace(Object msg) { log("DEBUG", null, msg, null, true); }
    public static void debugWithTrace(LogCategory c, Object msg) { log("DEBUG", c, msg, null, true); }

    public static void info(Object msg) { log("INFO", null, msg, null, false); }
    public static void info(LogCategory c, Object msg) { log("INFO", c, msg, null, false); }
    public static void infoWithTrace(Object msg) { log("INFO", null, msg, null, true); }

    public static void warn(Object msg) { log("WARN", null, msg, null, false); }
    public static void warn(LogCategory c, Object msg) { log("WARN", c, msg, null, false); }

    public static void error(Object msg) { log("ERROR", null, msg, null, false); }
    public static void error(LogCategory c, Object msg) { log("ERROR", c, msg, null, false); }
    public static void error(LogCategory c, String msg, Throwable t) { log("ERROR", c, msg, t, false); }
    public static void errorWithTrace(Object msg) { log("ERROR", null, msg, null, true); }

    /**
     * Throws an AssertionError carrying msg when the condition fails and asserts are enabled.
     */
    public static void __assert(boolean condition, Object msg) {
        if (!condition && Boolean.getBoolean("com.obnonex.debug.enable_asserts")) {
            log("ERROR", null, "assertion failed: " + msg, msg instanceof Throwable ? (Throwable) msg : null, true);
            throw msg instanceof Throwable ? new AssertionError("assertion failed", (Throwable) msg)
                                           : new AssertionError(String.valueOf(msg));
        }
    }

    private static synchronized void log(String level, LogCategory c, Object msg, Throwable t, boolean trace) {
        PrintStream out = stream(level);
        if (out == null) {
            return;
        }
        if (msg instanceof Throwable && t == null) {
            t = (Throwable) msg;
        }
        out.println("[" + level + "]" + (c != null ? " [" + c + "] " : " ") + msg);
        if (t != null) {
            t.printStackTrace(out);
        } else if (trace) {
            new Throwable("trace").printStackTrace(out);
        }
        out.flush();
    }

    private static PrintStream stream(String level) {
        String name = System.getProperty("com.obnonex.debug.log");
        if (name == null || name.isEmpty()) {
            return level.equals("ERROR") || level.equals("WARN") ? System.err : null;
        }
        if (!name.equals(logName)) {
            try {
                PrintStream ps = new PrintStream(new FileOutputStream(name, true), true);
                if (logFile != null) {
                    logFile.close();
                }
                logFile = ps;
                logName = name;
            } catch (IOException e) {
                return System.err;
            }
        }
        return logFile;
    }
}
