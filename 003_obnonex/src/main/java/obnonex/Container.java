/*
 * Boots the agent jar. premain makes sure setup runs in the copy of this class that the bootstrap
 * loader loads, opens the listed JDK packages to this class's module, and picks the product from
 * the agent options. Agent products start the core agent and then call live, which may wait on the
 * Management Console. For ENTERPRISE, main later passes the guest command line to the launcher.
 * Both entry points forward to the bootstrap copy when they run in another loader, so productType
 * and applicationArgs are only set in that copy.
 */
package obnonex;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import obnonex.controller.ControllerException;
import obnonex.controller.ControllerInitializer;
import obnonex.safezone.Configuration;
import obnonex.safezone.Loader;

/**
 * The start of obnonex.jar:
 * {@code java [host options] -javaagent:obnonex.jar[=<product>] obnonex.Container [guest options] <MainClass> [args]}.
 * The agent options name the product ("secure" or "patch"); a ContainerHome makes it ENTERPRISE.
 */
public final class Container {

    private static final String LAUNCHER = "valvirel.host.launcher.Main";

    private static final String AGENT = "valvirel.core.agent.AgentMain";

    /**
     * The JDK packages that valvirel reaches into, by module; an agent jar's Add-Opens are not read.
     */
    private static final String[][] JDK_PACKAGES = {
        {"java.base", "java.lang", "java.io", "java.net", "java.util", "java.nio.channels.spi", "sun.net", "sun.net.dns",
                "sun.nio.ch", "jdk.internal.icu.text"},
        {"java.desktop", "sun.font"},
        {"jdk.management", "com.sun.management"},
    };

    /**
     * Set in every copy of the class that premain enters; main checks it to know premain ran
     * first.
     */
    private static Instrumentation instrumentation;

    /**
     * The raw agent option string, kept in the bootstrap copy; Product.getCurrentlyRunning maps it
     * to a product each time one is needed.
     */
    private static String productType;

    /**
     * Null until main runs; live passes whatever it holds on to the registration.
     */
    private static String[] applicationArgs;

    private Container() {
    }

    public static void premain(final String agentArgs, final Instrumentation inst) throws Throwable {
        // Stored before the forwarding check, so the copy in the application loader has it too
        // when main is later called there.
        instrumentation = inst;
        // valvirel reaches this class and obnonex.ArmrInfo through the bootstrap loader: put
        // obnonex.jar on its search, and go on in the copy of this class that it loads.
        if (Container.class.getClassLoader() != null) {
            // The jar is found through this class's own code source, so its location follows
            // wherever obnonex.jar was loaded from.
            inst.appendToBootstrapClassLoaderSearch(
                    new JarFile(new File(Container.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
            // Class.forName with a null loader asks the bootstrap loader, which now finds this
            // class in the appended jar. The return keeps the rest of the setup out of the first
            // copy.
            invoke(Class.forName(Container.class.getName(), true, null), "premain",
                    new Class<?>[] {String.class, Instrumentation.class}, agentArgs, inst);
            return;
        }
        productType = agentArgs;
        // In each row, index 0 names the module and the remaining entries are packages to open in
        // it, which is why the inner loop starts at 1.
        for (final String[] packages : JDK_PACKAGES) {
            final Map<String, Set<Module>> opens = new HashMap<String, Set<Module>>();
            for (int i = 1; i < packages.length; i++) {
                opens.put(packages[i], Collections.singleton(Container.class.getModule()));
            }
            // A module missing from the boot layer is passed over rather than failing the boot.
            final Module module = ModuleLayer.boot().findModule(packages[0]).orElse(null);
            if (module != null) {
                // Only the opens map is filled; no reads, exports, uses or provides are added.
                inst.redefineModule(module, Collections.<Module>emptySet(), Collections.<String, Set<Module>>emptyMap(), opens,
                        Collections.<Class<?>>emptySet(), Collections.<Class<?>, List<Class<?>>>emptyMap());
            }
        }

        final Product product = Product.getCurrentlyRunning(productType);
        if (product == null) {
            Loader.bootError(Messages.UNKNOWN_PRODUCT);
        }
        // ENTERPRISE stops here and waits for main, which the command line calls next.
        if (product != Product.ENTERPRISE) {
            // Agent mode (SECURE, PATCH): SecureAgentEnvironment, then the application's own main.
            invoke(Class.forName(AGENT), "start", new Class<?>[] {Instrumentation.class}, inst);
            // live runs before premain returns, so the guest's main starts only after the
            // registration step.
            live();
        }
    }

    /**
     * Hands the guest command line to the container launcher.
     */
    public static void main(final String[] args) throws Throwable {
        // Reached when main runs in a class that premain never entered.
        if (instrumentation == null) {
            throw new IllegalStateException(Messages.OBNONEX_JAR_MUST_BE_FIRST_EXCEPTION);
        }
        if (Container.class.getClassLoader() != null) {
            // The cast keeps args as one argument instead of spreading it over the varargs array.
            invoke(Class.forName(Container.class.getName(), true, null), "main", new Class<?>[] {String[].class}, (Object) args);
            return;
        }
        // The container is the ENTERPRISE product's (ContainerHome set); the others run as a plain agent.
        if (Product.getCurrentlyRunning(productType) != Product.ENTERPRISE) {
            // String.valueOf prints null as text when the options name no known product.
            Loader.bootError(Messages.invalidAgentEnvironment(String.valueOf(Product.getCurrentlyRunning(productType))));
        }
        // Stored before the launcher runs, so live can read it from then on.
        applicationArgs = args;
        invoke(Class.forName(LAUNCHER), "main", new Class<?>[] {Instrumentation.class, String[].class}, instrumentation, args);
    }

    /**
     * Called before the guest's main: connects to the Management Console when it is configured,
     * and waits until the console lets the instance go on.
     */
    static void live() {
        // Unless ControllerPresent is true, the console is not used and the guest starts at once.
        if (!Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ControllerPresent")) {
            return;
        }
        final String obnonexHome = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ObnonexHome");
        if (obnonexHome == null) {
            Loader.bootError(Messages.OBNONEX_HOME_IS_NOT_DEFINED_EXCEPTION);
        }
        // The guest must not run past a failed registration: BootHelper would only log it.
        try {
            ControllerInitializer.initializeCommunicationWithMC(Product.getCurrentlyRunning(productType), obnonexHome, applicationArgs);
        } catch (Exception e) {
            // A ControllerException already carries a readable message; any other exception is
            // shown through toString, which includes its class name.
            Loader.bootError(e instanceof ControllerException ? e.getMessage() : e.toString());
        }
    }

    /**
     * Calls a public static method by reflection. Unwrapping InvocationTargetException rethrows
     * the method's own exception, so callers and the JVM see it instead of the reflection wrapper.
     */
    private static void invoke(final Class<?> c, final String name, final Class<?>[] types, final Object... args) throws Throwable {
        try {
            c.getMethod(name, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
