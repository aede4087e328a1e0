/*
 * Supplies the host-side Environment: it answers class-loader, boot-state, tainting, thread-state
 * and exit queries by delegating to host classes, and decides whether hooks must be compiled. The
 * static init call runs once per stored Instrumentation and installs the support pieces in a fixed
 * order. It then builds the firewall, and the process halts if the rules fail to load. A static
 * initializer derives the host jar name from this class's own resource URL, and the agent jar path
 * joins that name with the configured home directory.
 */
package valvirel.host.env;

import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import valvirel.core.access.Access;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.ArmrSupport;
import valvirel.core.armr.patch.ARMRClassLoader;
import valvirel.core.armr.patch.JavacFileManager;
import valvirel.core.armr.patch.PatchTrampolineImpl;
import valvirel.core.cache.ThreadState;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.NSLRSupport;
import valvirel.core.env.NativeAgentSupport;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.recompiler.ActionTrampolineImpl;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.TagTrampolineImpl;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.PathNormalizer;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.HostThread;
import valvirel.host.cartridges.RuntimeEnvironment;
import valvirel.host.jvc.BootInfo;
import valvirel.host.jvc.Container;
import valvirel.host.zones.recompiler.GuestRecompiler;

public final class HostEnvironment
    extends Environment
{
    //
    // Fields
    //

    private static Instrumentation instrumentationAPI;

    /**
     * Latched: once isBootedSlow sets it to true, nothing here resets it, so later isBooted calls
     * skip the Container checks.
     */
    private static boolean booted = false;


    /**
     * Set only by init; getJaf returns null until init has reached this point.
     */
    private static JavaApplicationFirewall jaf;

    /**
     * Read once at class initialisation. If either flag is true, shouldCompileHooks returns true
     * without looking at any rules.
     */
    @KeepClassMember private static final boolean COMPILE_INACTIVE_HOOKS = Flag.getBoolean("com.obnonex.rules.autoreload") ||
                                                                           Flag.getBoolean("com.obnonex.CompileInactiveHooks");

    //
    // Constructors
    //

    public HostEnvironment()
    {
        // The constructor registers every supported ARMR rule type, then adds the patch, action
        // and tag trampoline hooks in that order.
        ArmrSupport.registerArmrInfo(ArmrSupport.ALL_SUPPORTED_RULE_TYPES);

        // Register the callbacks
        TrampolineLoader.addRecompilerHooks(new PatchTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new ActionTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new TagTrampolineImpl());
    }


    //
    // Methods
    //

    @Override
    public ARMRClassLoader newARMRClassLoader(ClassLoaderReference parent,
                                              Map<String,JavacFileManager.GeneratedClassBuffer> buffer)
    {
        return new HostARMRClassLoader(parent, buffer);
    }

    @Override
    public Class loadObnonexClass(String className)
        throws ClassNotFoundException
    {
        // A null loader selects the bootstrap loader, and false loads the class without
        // initialising it.
        return Class.forName(className, false, null);
    }


    public boolean isObnonexClass(Class cc)
    {
        return BootstrapClassLoader.isObnonexClass(cc.getName());
    }

    /**
     * The loader argument is ignored; the answer depends only on the slash-separated name.
     */
    public boolean isObnonexClass(ClassLoader loader, String slashClassName)
    {
        return BootstrapClassLoader.isObnonexSlashPackage(slashClassName);
    }

    @Override
    public URL[] getBootstrapURLs()
    {
        return BootstrapClassLoader.getBootstrapClassLoader().getURLs();
    }

    public boolean isBooted()
    {
        // Fast path
        boolean bootedFast = booted;
        if (bootedFast)
        {
            return bootedFast;
        }

        // Slow path
        return isBootedSlow();
    }

    private static boolean isBootedSlow()
    {
        // Boot counts as complete only when a Container exists, reports itself booted, and the
        // bootstrap loader is no longer primordial; otherwise the result is false and the flag
        // stays unset.
        if (Container.instance() != null && Container.instance().isBooted() &&
            !BootstrapClassLoader.getBootstrapClassLoader().isPrimordial())
        {
            booted = true;
        } else
        {
            return false;
        }
        return true;
    }


    public JavaApplicationFirewall getJaf()
    {
        return jaf;
    }

    @Override
    public boolean isTaintingSupported()
    {
        return TaintBackend.isTaintingSupported();
    }

    @Override
    public void setTaintingEnabled(EnumSet<TaintSource> enabledSources)
    {
        TaintBackend.setTaintingEnabled(enabledSources);
    }

    @Override
    public void setTaintingDisabled()
    {
        TaintBackend.setTaintingDisabled();
    }


    public boolean isValvirelThread(Thread t)
    { return t instanceof HostThread; }

    /**
     * Only HostThread instances carry a ThreadState; any other thread goes to the ENVIRONMENT
     * self-test failure path.
     */
    public ThreadState getThreadState(Thread t)
    {
        if (t instanceof HostThread)
            return ((HostThread) t).getThreadState();

        else
            throw BuiltInSelfTest.ENVIRONMENT.failIfEnabled("unsupported thread");
    }

    public void setThreadState(Thread t, ThreadState threadState)
    {
        if (t instanceof HostThread)
            ((HostThread) t).setThreadState(threadState);

        else
            throw BuiltInSelfTest.ENVIRONMENT.failIfEnabled("unsupported thread");
    }


    public static void init(Instrumentation instrumentationAPI)
        throws Exception
    {
        // The guard keys on the stored Instrumentation, so once a non-null value is stored, repeat
        // calls return at once.
        if (HostEnvironment.instrumentationAPI != null)
        {
            return;
        }
        HostEnvironment.instrumentationAPI = instrumentationAPI;

        // Order: class-loader support, host loader bootup and NSLR support are installed before
        // the Environment. Access, the Java compiler, native agent support and the recompiler
        // follow, and the firewall is built last with the new environment.
        ClassLoaderSupport.install(new HostClassLoaderSupport());
        HostSpecificLoader.bootup();
        NSLRSupport.install(new HostNSLRSupport());

        // Install the Environment
        HostEnvironment env = new HostEnvironment();
        Environment.install(env);
        Access.installAll();

        JavacCompilerLoader.loadJavaCompiler(instrumentationAPI);

        NativeAgentSupport.install(new HostNativeAgentSupport());

        Recompiler.install(new GuestRecompiler(instrumentationAPI));

        jaf = new JavaApplicationFirewall(env);
        try
        {
            jaf.initRules();

        } catch (InvalidRuleException ex)
        {
            // The ShowStart flag chooses between logging the whole exception and logging only its
            // message. Either way Runtime.halt then ends the JVM without running shutdown hooks.
            if (Flag.getBoolean("com.obnonex.ShowStart"))
                ConsoleLogger.severe(ex);

            else
                ConsoleLogger.severe(ex.getMessage());

            Runtime.getRuntime().halt(-1);
        }
    }

    @Override
    public boolean isObnonexLoader(ClassLoader l)
    {
        return l instanceof ClassLoaderBackend;
    }

    @Override
    public JREInfo getApplicationJRE()
    {
        return BootInfo.getJRE();
    }

    /**
     * Returns true as soon as any requested category has a non-empty rule set. For example, a call
     * with FILE whose firewall sets are all empty, but whose ARMR filesystem storage is non-empty,
     * returns true. CSRF_STP_CONFIG rules never count, and a call with no categories returns false
     * unless the flag is set.
     */
    public boolean shouldCompileHooks(Category... categories)
    {
        if (COMPILE_INACTIVE_HOOKS)
        {
            return true;
        }

        final RuleType[] allRuleTypes = RuleType.class.getEnumConstants();

        for (Category category : categories)
        {
            if (category == Category.FILE)
            {
                // The FILE category also covers ARMR filesystem rules.
                final ArmrRuleStorage storage = ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
                if (storage != null && !storage.isEmpty())
                {
                    return true;
                }
            }

            for (RuleType ruleType : allRuleTypes)
            {
                if (ruleType != RuleType.CSRF_STP_CONFIG &&
                    ruleType.getCategory() == category)
                {
                    if (!RuleSet.isEmpty(ruleType))
                    {
                        return true;
                    }
                }
            }
        }

        // Not found any, therefore no need for it
        return false;
    }

    protected RuleFactory createRuleFactory()
    { return new HostRuleFactory(); }

    public boolean isVirtualized()
    {
        return true;
    }

    public void doExit(int exitStatus)
    {
        Container virtualMachine = Container.instance();
        virtualMachine.doExit(exitStatus);
    }

    /**
     * withCallingHook is not used; both exit paths only forward the status to the Container.
     */
    public void doHalt(int exitStatus, boolean withCallingHook)
    {
        Container virtualMachine = Container.instance();
        virtualMachine.doHalt(exitStatus);
    }

    public Instrumentation getInstrumentation()
    {
        return instrumentationAPI;
    }

    private static final String HOST_JAR_FILE;

    /**
     * Derives the host jar name from this class's own resource URL. For example,
     * "jar:file:/opt/a/agent.jar!/valvirel/host/env/HostEnvironment.class" gives
     * "/opt/a/agent.jar" and then "agent.jar". A URL with no '!' makes substring throw during
     * class initialisation.
     */
    static
    {
        final Class clazz = HostEnvironment.class;
        // The leading '/' makes getResource resolve the name from the root rather than relative to
        // this class's package.
        final String classResource = '/' + clazz.getName().replace('.', '/') + ".class";
        // If the resource is not found, getResource returns null and toString throws during class
        // initialisation.
        final String url = clazz.getResource(classResource).toString();
        final String file = url.substring("jar:file:".length(), url.lastIndexOf('!'));

        final File fileObj = new File(file);
        if (fileObj == null || !fileObj.isFile() || !fileObj.exists() || !fileObj.canRead())
        {
            BuiltInSelfTest.ENVIRONMENT.fail("File '" + file + "' doesn't exist or is not readable.");
        }

        HOST_JAR_FILE = fileObj.getName();

    } // static.


    public File getAgentJarFile()
    {
        // Joins the normalised home flag with the jar name taken from the static initializer.
        String home = PathNormalizer.normalize(Flag.getValue("com.obnonex.ObnonexHome"));
        return new File(home, getHostJarFile());
    }

    public File getGuestJarFile()
    {
        String home = PathNormalizer.normalize(Flag.getValue("com.obnonex.ObnonexHome"));
        return new File(home, RuntimeEnvironment.GUEST_JAR_FILE);
    }


    public static String getHostJarFile()
    {
        return HOST_JAR_FILE;
    }

    @Override
    public boolean supportsArmrRule(ArmrRule armrRule)
    {
        // Accepts every ARMR rule without checking its type.
        return true;
    }

    @Override
    public String getAgentLabel()
    {
        return "Upgrade Agent";
    }

    public String toString()
    {
        return "Obnonex Upgrade environment";
    }


} // class HostEnvironment
