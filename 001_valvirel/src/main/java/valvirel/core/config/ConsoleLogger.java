/*
 * Prints prefixed warnings, errors and stack traces to System.err. Option tables are built by
 * calling startOptionTableInfo once, addOptionTableInfo once per row, then endOptionTableInfo.
 */
package valvirel.core.config;

import java.io.PrintStream;

/**
 * Writes messages for the user to the console (stderr), including the option tables shown by
 * BuiltInSelfTest and SecureModules.
 */
public final class ConsoleLogger {

    private static final String PREFIX = "Acme ";
    /**
     * Left-aligned columns 20, 8 and 7 characters wide; a longer value pushes the following
     * columns right instead of being cut.
     */
    private static final String ROW = "  %-20s %-8s %-7s %s%n";

    private ConsoleLogger() {
    }

    public static void warning(String msg) {
        System.err.println(PREFIX + "warning: " + msg);
    }

    public static void severe(String msg) {
        System.err.println(PREFIX + "error: " + msg);
    }

    public static void severe(Throwable t) {
        PrintStream out = System.err;
        // Uses print, not println, so the first line of the stack trace follows the prefix.
        out.print(PREFIX + "error: ");
        t.printStackTrace(out);
    }

    public static void startOptionTableInfo(String title) {
        PrintStream out = System.err;
        out.println(PREFIX + title + ":");
        out.printf(ROW, "Option", "Type", "Value", "Description");
    }

    public static void addOptionTableInfo(FlagValueType type, String name, String value, String description) {
        // The type is lower-cased, e.g. BOOLEAN shows as boolean.
        System.err.printf(ROW, name, type.toString().toLowerCase(), value, description);
    }

    public static void endOptionTableInfo() {
        System.err.println();
    }
}
