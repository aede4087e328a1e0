package valvirel.host.launcher;

import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.lang.instrument.Instrumentation;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.env.BuiltInProfiler;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.TraceExceptions;
import valvirel.core.env.TraceExceptionsTransformer;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.host.ContainerInitException;
import valvirel.host.HostInit;
import valvirel.host.ProxyCallbackClassLoader;
import valvirel.host.env.HostEnvironment;
import valvirel.host.misc.HostTestRunner;

/**
 * <p>
 *   Initializes the guest application, runs it, waits for its completion
 *   and optionally shuts down the host JVM.
 *
 *   @see valvirel.host.HostInit
 * </p>
 */
@Inaccessible
@KeepClass
public class Main {

  // Enable compilation of all classes unless configured otherwise.
  static {
    // This only defaults the property; an explicit value, including "false", is kept.
    if (System.getProperty("com.obnonex.CompileAllClasses") == null) {
      System.setProperty("com.obnonex.CompileAllClasses", "true");
    }
  }

  /**
   * Initializes the host environment, creates and runs a container instance, waits for its completion,
   * and then either shuts down the host JVM or, in case JNI mode is enabled
   * ({@code System.setProperty("com.obnonex.jnimode", "true")}), returns control to its caller.
   *
   * @param instrumentation  the instrumentation instance
   * @param cmdLineArgs      command line arguments
   * @throws Exception  when anything goes wrong
   */
  @KeepClassMember
  public static void main(Instrumentation instrumentation, String[] cmdLineArgs) throws Exception {
    // Missing or empty arguments are rejected before any instrumentation or environment setup
    // happens.
    if (cmdLineArgs == null || cmdLineArgs.length == 0) {
      throw new IllegalArgumentException("Cannot start the plugin without args");
    }

    BuiltInProfiler.initialize(instrumentation);

    BuiltInSelfTest.checkFlags();

    if (TraceExceptions.ENABLED) {
      TraceExceptionsTransformer.initialize(instrumentation);
    }

    // Enable all self tests if requested.
    if (Flag.getBoolean("com.obnonex.RunSelfTests")) {
      // BuiltInSelfTests only sets properties that are still unset, so individual flags given
      // explicitly keep their values.
      BuiltInSelfTests.enableAllSelfTests();
    }

    // Select the JDK-internal DocumentBuilderFactory implementation.
    System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                       "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");

    // Initialize host environment.
    HostEnvironment.init(instrumentation);

    // Run tests if flag com.obnonex.debug.unittest is true.
    if (Flag.getBoolean("com.obnonex.debug.unittest")) {
      // This never returns: it ends the host JVM via System.exit, so the guest is never launched
      // in unit-test mode.
      runHostUnitTestsAndExit();
    }

    HostInit.main(instrumentation, cmdLineArgs);

    // The default of 1 is the status used whenever Launcher construction or run throws.
    int exitStatus = 1;
    try {
      // Run guest application.
      exitStatus = new Launcher(cmdLineArgs).run();
    } catch (Throwable failure) {
      VMLog.error(failure);

      // The full failure is logged first. The console then gets the underlying cause when a
      // ContainerInitException wraps one.
      if ((failure instanceof ContainerInitException) && (failure.getCause() != null)) {
        failure = failure.getCause();
      }

      // A rule error goes to the console as its message only, not as a Throwable.
      if ((failure instanceof InvalidRuleException)) {
        ConsoleLogger.severe(failure.getMessage());
      } else {
        ConsoleLogger.severe(failure);
      }
    } finally {
      // Shut down the JVM.
      if (!Flag.getBoolean("com.obnonex.jnimode")) {
        shutdownJVM(exitStatus);
      }
    }
  }

  // Shuts down the host JVM with the given exit code.
  // If the property "com.obnonex.run_shutdown_hooks_on_exit" is enabled, then this method calls Runtime.exit(int) method on a host JVM.
  // Otherwise, this method calls Runtime.halt(int) method on a host JVM.
  private static void shutdownJVM(int exitStatus) {
    // halt skips shutdown hooks, including the one GuestProcess registers, while exit runs them
    // and so waits for the container's exit in that hook.
    if (Flag.getBoolean("com.obnonex.run_shutdown_hooks_on_exit")) {
      VMLog.info(LogCategory.MAIN_LAUNCHER, "Invoking Runtime.exit(" + exitStatus + ") on host JVM...");
      Runtime.getRuntime().exit(exitStatus);
    } else {
      VMLog.info(LogCategory.MAIN_LAUNCHER, "Invoking Runtime.halt(" + exitStatus + ") on host JVM...");
      Runtime.getRuntime().halt(exitStatus);
    }
  }

  // Runs host unit tests and exits the host JVM.
  // The exit code is set to '0' if all tests pass. Otherwise the exit code is set to '1'.
  private static void runHostUnitTestsAndExit() {
    DebugOptions.setHostUnitTestsRunAndExitMode();
    System.exit(new HostTestRunner().run() ? 0 : 1);
  }

  /**
   * Returns the system class loader provided by {@link ProxyCallbackClassLoader}.
   *
   * @return the system class loader
   */
  @KeepClassMember
  public static ClassLoader getSystemClassLoader() {
    return ProxyCallbackClassLoader.getSystemClassLoader();
  }
}
