package valvirel.core.config;

import drlvm.unsafe.Inaccessible;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.CRC32;

import valvirel.core.env.BuiltInProfiler;
import valvirel.core.env.Environment;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.TraceExceptions;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.StringUtils;

/**
 * A collection of internal self tests which can assist in identifying
 * incompatibilities between the agent and the application server environment.
 *
 * To enable a self test or a collection of self tests, in the startup script, replace
 * <pre>
 *     -Dcom.obnonex.BuiltInSelfTest=x
 * </pre>
 * with one or more of the following supported options:
 * <ul>
 * <li><em>show</em> displays the complete list self tests and their status</li>
 * <li><em>all</em> or <em>*</em> enables all self tests</li>
 * <li><em>&lt;selftest&gt;</em> enables the specified self test</li>
 * <li><em>-&lt;selftest&gt;</em> disables the specified self test</li>
 * <li><em>file=&lt;directory&gt;</em>
 * specifies a directory in which a copy of the report should be written. </li>
 * </ul>
 *
 * Use a comma as a delimiter between options.
 *
 * If a self test is enabled and problem is detected, then a report
 * will be written to the console logger and the JVM will be halted.
 *
 * If a file directory is specified and the self test had detected a problem,
 * a copy of the report will be written to a file with name starting 
 * "WRTK-BIST-" and ending with ".log".
 */
@Inaccessible
public enum BuiltInSelfTest {

    @KeepClassMember RECOMPILER    ("Recompiler"),
    @KeepClassMember JNI           ("Java Native Interface"),
    @KeepClassMember REFLECTION    ("Reflection"),
    @KeepClassMember RULES2        ("Rules2.0"),
    @KeepClassMember TAINTING      ("Memory Tainting"),
    @KeepClassMember THREADING     ("Threading"),
    @KeepClassMember NSLR          ("NSLR"),
    @KeepClassMember CLASSLOADING  ("Class Loading"),
    @KeepClassMember JMX           ("Java Management Extensions"),
    @KeepClassMember CRYPTO        ("Cryptography"),
    @KeepClassMember IO            ("Input/Output"),
    @KeepClassMember NET           ("Network"),
    @KeepClassMember AWT           ("Abstract Window Toolkit"),
    @KeepClassMember DYNATRACE     ("Dynatrace"),
    @KeepClassMember ENVIRONMENT   ("Environment"),
    @KeepClassMember SERVLET       ("Servlet API"),
    @KeepClassMember SQL           ("SQL API"),
    @KeepClassMember LEXING        ("Tainted Lexical Analysis"),
    @KeepClassMember DE_ESCALATION ("Privilege De-escalation"),
    @KeepClassMember INSTRUMENTATION("Instrumentation API"),
    @KeepClassMember LOGGING       ("Security Logging"),
    @KeepClassMember TAINTDATA     ("Memory Tainting Metadata");

    private static final String SHOW_COMMAND   = "show";
    private static final String ALL_COMMAND    = "all";
    private static final String STAR_COMMAND   = "*";
    private static final String FILE_COMMAND   = "file=";

    private static final String REPORT_FILE_PREFIX      = "WRTK-BIST-";
    private static final String REPORT_FILE_TIME_FORMAT = "yyyyMMdd-HHmmss-SSS";
    private static final String REPORT_FILE_SUFFIX      = ".log";

    private static String reportDirectory;

    private static boolean configured;

    public static void checkFlags() {

        // No report is produced and nothing is enabled unless this flag is set.
        String flag = Flag.getValue("com.obnonex.BuiltInSelfTest");
        if (flag != null) {
            configure(flag);
        }

    }

    private static void configure(String flagValue) {

        // Only the first call takes effect; later calls are ignored even with a different value.
        if (configured) {
            return;
        }
        configured = true;

        // Options are applied left to right, so "all,-jni" ends with JNI disabled while "-jni,all"
        // ends with it enabled.
        String[] optionArray = flagValue.split(",");

        boolean showList = false;

        for (String optionFromArray : optionArray) {

            String option = optionFromArray.trim();

            if (option.equalsIgnoreCase(SHOW_COMMAND)) {
                showList = true;
            } else if (option.equalsIgnoreCase(ALL_COMMAND) ||
                    option.equalsIgnoreCase(STAR_COMMAND)) {
                for (BuiltInSelfTest selfTest : BuiltInSelfTest.class.getEnumConstants()) {
                    selfTest.enable();
                }
            } else if (option.regionMatches(true, 0, FILE_COMMAND, 0, FILE_COMMAND.length())) {
                
                String filePath = option.substring(FILE_COMMAND.length(), option.length());
                try {
                    File reportDir = new File(filePath);
                    if (!reportDir.isDirectory()) {
                        throw new IOException("Invalid directory");
                    }
                    if (!reportDir.canWrite()) {
                        throw new IOException("Cannot write to directory");
                    }
                    // The directory must exist and be writable; on failure a warning is logged and
                    // any earlier directory setting stays in place.
                    reportDirectory = reportDir.getCanonicalPath();
                } catch (IOException e) {
                    String msg = e.getMessage();
                    ConsoleLogger.warning("Invalid file option '" + filePath + "' for com.obnonex.BuiltInSelfTest; " +
                                            (msg != null ? msg : e.toString()));
                }
                
            } else {
                // Empty options, such as from a trailing comma, are skipped.
                if (option.length() > 0) {
                    try {
                        boolean disable = option.charAt(0) == '-';

                        // The name is matched against the constant name, not the description, e.g.
                        // "-de_escalation" disables DE_ESCALATION.
                        String enumName = option.substring((disable ? 1 : 0), option.length()).toUpperCase();

                        BuiltInSelfTest selfTest = BuiltInSelfTest.valueOf(BuiltInSelfTest.class, enumName);
                        if (disable) {
                            selfTest.disable();
                        } else {
                            selfTest.enable();
                        }
                    } catch (IllegalArgumentException iae) {
                        ConsoleLogger.warning("Invalid option '" +  option + "' for com.obnonex.BuiltInSelfTest");
                    }
                }
            }

        }

        // Any enabled test forces the settings table to print even without "show".
        for (BuiltInSelfTest selfTest : BuiltInSelfTest.values()) {
            if (selfTest.isEnabled()) {
                showList = true;
                System.err.println("Acme warning (BuiltInSelfTest): self-testing enabled for command="+flagValue);
                break;
            }
        }

        if (showList) {
            showSettings();
        }

    }

    private static final void showSettings() {
        ConsoleLogger.startOptionTableInfo("Built-In-Self-Test Flags");
        for (BuiltInSelfTest selfTest : BuiltInSelfTest.class.getEnumConstants()) {
            String name = selfTest.toString().toLowerCase();
            String enabled = String.valueOf(selfTest.enabled);
            String description = selfTest.description;
            ConsoleLogger.addOptionTableInfo(FlagValueType.BOOLEAN, name, enabled, description);
        }
        ConsoleLogger.endOptionTableInfo();
    }

    private final String description;

    private boolean enabled;

    BuiltInSelfTest(String description) {
        this.description = description;
    }

    private void enable() {
        // NSLR has prerequisites; when they are not met it stays disabled, including when
        // requested through "all".
        if (this == BuiltInSelfTest.NSLR) {
            if (!Flag.getBoolean("com.obnonex.UseNSLR")) {
                ConsoleLogger.warning("Ignoring option 'nslr' for com.obnonex.BuiltInSelfTest; com.obnonex.UseNSLR is disabled");
                return;
            }
            if (Flag.getInteger("com.obnonex.NSLRBits") < 64) {
                ConsoleLogger.warning("Ignoring option 'nslr' for com.obnonex.BuiltInSelfTest; com.obnonex.NSLRBits must be >= 64");
                return;
            }
            if (Flag.getBoolean("com.obnonex.VerboseStackTrace")) {
                ConsoleLogger.warning("Option 'nslr' for com.obnonex.BuiltInSelfTest may report incorrect detections when com.obnonex.VerboseStackTrace is enabled; consider disabling com.obnonex.VerboseStackTrace");
            }
        }
        enabled = true;
    }

    private void disable() {
        enabled = false;
    }

    /**
     * Used to test if a built in self test is enabled.
     * This is mainly used to guard calls to 'fail', which halts the JVM.
     * @return true if this self test is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * If the self test is enabled, fails but returns a generic exception to allow
     * throwing of the result.
     * @return an exception to be thrown by the caller
     */
    public UnsupportedOperationException failIfEnabled() {
        if (isEnabled()) {
            fail();
        }
        // When the test is enabled, fail halts the JVM first, so the returned exception is thrown
        // by callers only for disabled tests.
        return unsupported(null);
    }

    /**
     * If the self test is enabled, fails but returns a generic exception to allow
     * throwing of the result.
     * @return an exception to be thrown by the caller
     */
    public UnsupportedOperationException failIfEnabled(Object cause) {
        if (isEnabled()) {
            fail(cause);
        }
        return unsupported(cause);
    }

    /**
     * If the self test is enabled, fails but returns a generic exception to allow
     * throwing of the result.
     * @return an exception to be thrown by the caller
     */
    public UnsupportedOperationException failIfEnabled(Object cause, String... detail) {
        if (isEnabled()) {
            fail(cause, detail);
        }
        return unsupported(cause);
    }

    /**
     * A Throwable cause supplies both message and chained cause; any other object supplies its
     * toString; null yields a null message. Errors from getMessage or toString are ignored so
     * building the exception cannot fail.
     */
    private UnsupportedOperationException unsupported(Object cause) {
        String msg = null;
        Throwable err = null;
        try {
            if (cause instanceof Throwable) {
                err = (Throwable)cause;
                msg = err.getMessage();
            } else if (cause != null) {
                msg = cause.toString();
            }
        } catch (Throwable ignored) {
            // intentionally ignoring errors
        }
        return new UnsupportedOperationException(msg, err);
    }

    /**
     * Causes the JVM to shutdown, reporting the calling frame as the cause.
     */
    public void fail() {
        // A null cause makes the report name the first frame outside Thread and this class, which
        // is the caller.
        fail(null);
    }

    /**
     * Causes the JVM to shutdown with an explanation and a description of the
     * source of the problem detected. An error is returned to allow the method
     * to be part of a throw clause.
     *
     * Callers must guard this method with a test on isEnabled()
     *
     * @param cause  expects either a String or a Throwable
     */
    public Error fail(Object cause) {

        return fail(cause, (String[])null);

    }

    /**
     * Causes the JVM to shutdown with an explanation and additional
     * detail about the problem detected. An error is returned to allow the method
     * to be part of a throw clause.
     *
     * Callers must guard this method with a test on isEnabled()
     *
     * @param cause expects either a String or a Throwable
     * @param detail additional details
     */
    public Error fail(Object cause, String... detail) {

        // The report is built in memory so the same bytes can go to the console and to the report
        // file.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        PrintStream out = new PrintStream(baos);

        //
        // RECORD heading information
        //
        recordTestInfo(out, this);

        //
        // RECORD exception
        //
        recordCauseInfo(out, cause, detail);

        //
        // RECORD binary information
        //
        out.print("Host binary: ");
        // When the environment is not installed, null is passed and the line reads "unknown".
        recordBinaryInfo(out, Environment.isInstalled() ? Environment.getEnvironment().getAgentJarFile() : null);
        if (Flag.getValue("com.obnonex.ContainerHome") != null) {
            out.print("Guest binary: ");
            recordBinaryInfo(out, Environment.isInstalled() ? Environment.getEnvironment().getGuestJarFile() : null);
        }

        //
        // RECORD thread information
        //
        recordCurrentThreadInfo(out);

        //
        // PROCESS information
        //
        recordProcessInfo(out);

        //
        // PUBLISH the report
        //
        publishReportAndShutdown(baos.toByteArray());

        // Runtime.halt does not return normally; the Error exists so callers can write "throw
        // fail(...)".
        return new InternalError("JVM shutdown failed");

    }

    private static void recordTestInfo(PrintStream out, BuiltInSelfTest selfTest) {
        out.print("An invalid condition was detected for BuiltInSelfTest.");
        out.println(selfTest.name());
    }

    /**
     * Prints one line: the manifest title, version and vendor when readable, then the absolute
     * path and a hex CRC32 of the file contents.
     */
    private static void recordBinaryInfo(PrintStream out, File file) {
        if ((file != null) && file.isFile()) {

            //
            // PRINT some JAR INFORMATION
            //
            try {
                JarFile bin = new JarFile(file);
                // A jar without a manifest prints an empty quoted part.
                Attributes attr = bin.getManifest() != null ? bin.getManifest().getMainAttributes() : new Attributes();

                StringBuilder line = new StringBuilder();

                String title = attr.getValue("Implementation-Title");
                line.append("\"");
                if (title != null) {
                    line.append(title);
                }

                String version = attr.getValue("Implementation-Version");
                if (version != null) {
                    line.append(" version " + version);
                }

                String vendor = attr.getValue("Implementation-Vendor");
                if (vendor != null) {
                    line.append(", " + vendor);
                }

                bin.close();
                line.append("\" at ");

                // Manifest read errors only drop this quoted part; the path and checksum still
                // print.
                out.print(line.toString());
            } catch (IOException ignored) {
                // intentionally ignoring errors
            }

            //
            // PRINT ABSOLUTE FILE PATH and CHECKSUM
            //
            out.print(file.getAbsolutePath());
            FileInputStream in = null;
            try {
                CRC32 checksum = new CRC32();
                in = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                while (true) {
                    int bytesRead = in.read(buffer);
                    if (bytesRead < 0) {
                        break;
                    }
                    checksum.update(buffer, 0, bytesRead);
                }
                out.print(" (CRC32:" + Long.toHexString(checksum.getValue()) + ")");
                }
            catch (IOException ignored) {
                // intentionally ignoring errors
            } finally {
                if (in != null) {
                    try {
                        in.close();
                        }
                    catch (IOException ignored) {
                        // intentionally ignoring errors
                        }
                    }
                }

        } else {
            out.println("unknown");
            return;
        }

        out.println();

    }

    private static void recordCauseInfo(PrintStream out, Object cause, String... detail) {
        if ((detail != null) && (detail.length > 0)) {
            out.print("Detail: ");
            String detailLine = StringUtils.join(" ", detail);
            out.println(detailLine);
        }
        out.print("Caused by: ");
        if (cause instanceof Throwable) {
            final Throwable error = (Throwable)cause;
            error.printStackTrace(out);
        } else if (cause != null) {
            out.println(String.valueOf(cause));
        } else {
            StackTraceElement[] ste = removeThisClassFrames(Thread.currentThread().getStackTrace());
            out.println((ste.length > 0) ? String.valueOf(ste[0]) : "unknown");
        }
    }

    /**
     * Skips the leading Thread.getStackTrace frame and this class's own frames; if every frame
     * matches, the array is returned unchanged.
     */
    private static StackTraceElement[] removeThisClassFrames(StackTraceElement[] ste) {
        for (int i = 0; i < ste.length; i++) {
            StackTraceElement frame = ste[i];
            if (!frame.getClassName().equals(Thread.class.getName()) &&
                    !frame.getClassName().equals(BuiltInSelfTest.class.getName())) {
                return ArraysUtils.copyOfRange(ste, i, ste.length);
            }
        }
        return ste;
    }

    private static void recordCurrentThreadInfo(PrintStream out) {
        out.println("---------------  T H R E A D  ---------------");
        out.print("Current thread: ");
        Thread currentThread = Thread.currentThread();
        recordThreadDetail(out, currentThread);
        StackTraceElement[] ste = removeThisClassFrames(currentThread.getStackTrace());
        for (StackTraceElement frame : ste) {
            out.print("\tat ");
            out.print(frame.getClassName());
            out.print(".");
            out.print(frame.getMethodName());
            out.print("(");
            out.print(frame.getFileName());
            out.print(":");
            out.print(frame.getLineNumber());
            out.println(")");
        }
    }

    private static void recordProcessInfo(PrintStream out) {
        out.println("---------------  P R O C E S S  ---------------");

        out.println("Command line: ");
        out.println(System.getProperty("sun.java.command"));
        // Only thread class and name are listed, with "=>" marking the thread that failed.
        out.println("All threads: ( => current thread )");
        Thread currentThread = Thread.currentThread();
        Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();
        for (Thread thread : allThreads.keySet()) {
            out.print((thread == currentThread) ? "=>" : "  ");
            recordThreadDetail(out, thread);
        }
    }

    private static void recordThreadDetail(PrintStream out, Thread thread) {
        out.print(thread.getClass().getName());
        out.print(" \"");
        out.print(thread.getName());
        out.println("\"");
    }

    private static void publishReportAndShutdown(byte[] report) {
        // Profiler and exception traces are flushed now because halt runs no shutdown hooks.
        BuiltInProfiler.showNow();
        TraceExceptions.showNow();
        // The console copy is written first, so the report is shown even when the file cannot be
        // written.
        ConsoleLogger.severe(new String(report));
        if (reportDirectory != null) {
            try {
                StringBuilder reportFileName = new StringBuilder();
                reportFileName.append(REPORT_FILE_PREFIX);
                // The file name is the prefix, a timestamp to the millisecond, and ".log", so
                // reports in one directory do not overwrite each other.
                reportFileName.append(new SimpleDateFormat(REPORT_FILE_TIME_FORMAT).format(new Date()));
                reportFileName.append(REPORT_FILE_SUFFIX);
                File reportFile = new File(reportDirectory, reportFileName.toString());
                FileOutputStream reportStream = new FileOutputStream(reportFile);
                reportStream.write(report);
                reportStream.flush();
                reportStream.close();
            } catch (Throwable t) {
                ;
            }
        }

        // Halts without running shutdown hooks or finalizers.
        Runtime.getRuntime().halt(-1);
    }

}
