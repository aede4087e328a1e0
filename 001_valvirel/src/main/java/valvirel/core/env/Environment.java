/*
 * Holds the one environment instance in a static volatile field that install sets and
 * getEnvironment reads. It declares what varies per environment: recognising its own classes and
 * loaders, switching tainting, accepting ARMR rules and creating the legacy rule factory. The
 * concrete methods give the plain-JVM behaviour: no container threads, no guest jar, no ARMR patch
 * loader, and exit through Runtime.
 */
package valvirel.core.env;

import renlera.api.core.ArmrRule;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import valvirel.core.armr.patch.ARMRClassLoader;
import valvirel.core.armr.patch.JavacFileManager;
import valvirel.core.cache.ThreadState;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.tainting.TaintSource;

/**
 * The environment the agent runs in: the host container (HostEnvironment) or a plain JVM with a
 * java agent (AgentEnvironment). Exactly one is installed at start-up, before anything asks for it.
 * The defaults here suit a plain JVM; the container overrides them.
 */
public abstract class Environment {

    /**
     * Volatile so that an environment installed on one thread is seen by the others without
     * locking; a later install replaces it.
     */
    private static volatile Environment environment;

    /**
     * Created lazily, under the instance lock, by getRuleFactory.
     */
    private RuleFactory ruleFactory;

    public static void install(Environment env) {
        environment = env;
    }

    /**
     * @return the installed environment, or null before install
     */
    public static Environment getEnvironment() {
        return environment;
    }

    public static boolean isInstalled() {
        return environment != null;
    }

    public abstract boolean isObnonexClass(Class c);

    /**
     * @param className the class name with '/' separators
     */
    public abstract boolean isObnonexClass(ClassLoader loader, String className);

    public abstract boolean isTaintingSupported();

    public abstract void setTaintingEnabled(EnumSet<TaintSource> enabledSources);

    public abstract void setTaintingDisabled();

    public abstract boolean supportsArmrRule(ArmrRule rule);

    /**
     * @return the product name shown in security events
     */
    public abstract String getAgentLabel();

    /**
     * Creates the factory of legacy rules; called once, by getRuleFactory.
     */
    protected abstract RuleFactory createRuleFactory();

    /**
     * Synchronized so that concurrent first calls run createRuleFactory only once; if it returns
     * null, the next call tries again.
     */
    public final synchronized RuleFactory getRuleFactory() {
        if (ruleFactory == null) {
            ruleFactory = createRuleFactory();
        }
        return ruleFactory;
    }

    /**
     * @return the firewall holding the rules, or null before it is built
     */
    public JavaApplicationFirewall getJaf() {
        // Returns null unless an environment overrides it, so callers must handle null.
        return null;
    }

    /**
     * @return whether start-up is over; a plain JVM has nothing left to boot
     */
    public boolean isBooted() {
        return true;
    }

    /**
     * @return whether t is a thread of the container itself, which keeps its own ThreadState
     */
    public boolean isValvirelThread(Thread t) {
        return false;
    }

    /**
     * Throws in this class, which reports no container threads; call it only for a thread that
     * isValvirelThread accepts.
     */
    public ThreadState getThreadState(Thread t) {
        throw new UnsupportedOperationException("not a container thread: " + t);
    }

    public void setThreadState(Thread t, ThreadState threadState) {
        throw new UnsupportedOperationException("not a container thread: " + t);
    }

    /**
     * @return the JRE the application runs on
     */
    public JREInfo getApplicationJRE() {
        return JREInfo.getHostInfo();
    }

    /**
     * @return whether hooks of the categories must be compiled into the application
     */
    public boolean shouldCompileHooks(Category... categories) {
        // Ignores the categories, because a plain JVM compiles every hook.
        return true;
    }

    public Instrumentation getInstrumentation() {
        return null;
    }

    /**
     * @return the jar file of the agent, or null when it is not known
     */
    public File getAgentJarFile() {
        try {
            // Any failure here, such as a null code source or a location that is not a valid URI,
            // gives null instead of an exception.
            return new File(Environment.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the jar of the guest classes, or null without a container
     */
    public File getGuestJarFile() {
        return null;
    }

    public ARMRClassLoader newARMRClassLoader(ClassLoaderReference parent,
                                              Map<String, JavacFileManager.GeneratedClassBuffer> buffer) {
        throw new UnsupportedOperationException("ARMR patch classes need the container");
    }

    public Class loadObnonexClass(String className) throws ClassNotFoundException {
        // Passing false loads the class without running its static initialiser; that waits until
        // first use.
        return Class.forName(className, false, Environment.class.getClassLoader());
    }

    /**
     * @return whether the loader belongs to the container
     */
    public boolean isObnonexLoader(ClassLoader loader) {
        return false;
    }

    public URL[] getBootstrapURLs() {
        return new URL[0];
    }

    public void doExit(int exitStatus) {
        Runtime.getRuntime().exit(exitStatus);
    }

    public void doHalt(int exitStatus, boolean withCallingHook) {
        // Halts without running shutdown hooks, unlike doExit.
        Runtime.getRuntime().halt(exitStatus);
    }
}
