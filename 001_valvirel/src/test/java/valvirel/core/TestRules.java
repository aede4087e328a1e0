/*
 * Stands in for the running agent in a plain JVM. load wraps the given declarations in a "Test"
 * app header, writes them to a temp file, points the local-rules system property at that file, and
 * builds a fresh firewall over the shared ENV instance. The Environment overrides then hand back
 * that firewall, pass tainting switches to TaintBackend and accept every rule. taint builds partly
 * tainted strings, and events counts matching lines in the security log, so tests can check both
 * verdicts and logged events.
 */
package valvirel.core;

import renlera.api.core.ArmrRule;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;

import valvirel.core.env.Environment;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;
import valvirel.host.env.HostRuleFactory;

/**
 * A plain-JVM environment for tests, which loads the rules of one ARMR app as the start does.
 */
public final class TestRules extends Environment {

    /**
     * One instance for the whole JVM, installed again as the current environment on every load.
     */
    private static final TestRules ENV = new TestRules();
    /**
     * Static and replaced on each load, so all tests share whichever rules were loaded last; it is
     * null until the first load.
     */
    private static JavaApplicationFirewall jaf;
    public static final TaintData TAINT = new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.EMPTY);

    /** Puts the rules (ARMR rule declarations) in force. */
    public static void load(String rules) throws Exception {
        // Installed before the firewall is built, so ENV is already the current environment when
        // the rules are initialised.
        Environment.install(ENV);
        Path file = Files.createTempFile("rules", ".armr");
        // Every load adds one temp file, and each is removed when the JVM ends.
        file.toFile().deleteOnExit();
        Files.write(file, ("app(\"Test\") {\n  requires(version: ARMR/2.4)\n" + rules + "\n}\n").getBytes(StandardCharsets.UTF_8));
        // The property is process-wide and keeps naming the latest file after load returns.
        System.setProperty("com.obnonex.rules.local", file.toString());
        jaf = new JavaApplicationFirewall(ENV);
        jaf.initRules();
    }

    /** before + input + after with the input tainted as a request parameter. */
    public static String taint(String before, String input, String after) {
        String s = before + input + after;
        TaintData[] taint = new TaintData[s.length()];
        // Only positions before.length() up to before.length()+input.length() get TAINT; the rest
        // stay null. Example: taint("/var/www/", "../x", "") taints indices 9 to 12 of a
        // 13-character string.
        Arrays.fill(taint, before.length(), before.length() + input.length(), TAINT);
        return TaintBackend.newTaintedString(s, taint);
    }

    /** The number of security events logged so far that contain text. */
    public static long events(String text) throws Exception {
        // Reads the logger's private static FILE field by reflection to find the file it writes.
        Field f = Class.forName("valvirel.core.logging.FileSystemLogger").getDeclaredField("FILE");
        f.setAccessible(true);
        File log = (File) f.get(null);
        // A missing log counts as zero. Counts grow over the whole run, so callers compare against
        // a count taken earlier.
        return log.isFile() ? Files.readAllLines(log.toPath()).stream().filter(l -> l.contains(text)).count() : 0;
    }

    @Override
    public JavaApplicationFirewall getJaf() {
        return jaf;
    }

    @Override
    public boolean isObnonexClass(Class c) {
        return false;
    }

    @Override
    public boolean isObnonexClass(ClassLoader loader, String className) {
        return false;
    }

    @Override
    public boolean isTaintingSupported() {
        return true;
    }

    @Override
    public void setTaintingEnabled(EnumSet<TaintSource> enabledSources) {
        TaintBackend.setTaintingEnabled(enabledSources);
    }

    @Override
    public void setTaintingDisabled() {
        TaintBackend.setTaintingDisabled();
    }

    @Override
    public boolean supportsArmrRule(ArmrRule rule) {
        // Every rule type is accepted in tests.
        return true;
    }

    @Override
    public String getAgentLabel() {
        return "Test";
    }

    @Override
    protected RuleFactory createRuleFactory() {
        return new HostRuleFactory();
    }
}
