package valvirel.host.launcher;

import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.Environment;
import valvirel.core.jaf.RulesUpdaterService;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.host.HostInit;
import valvirel.host.jvc.Container;

// Launches the guest application in a container.
@Inaccessible
public class Launcher {
  /**
   * Runtime.runFinalizersOnExit is looked up by name and descriptor instead of being called
   * directly. It is invoked only when the host reports isJava8Minus.
   */
  private static final MethodAccess<Void> RUN_FINALIZERS_ON_EXIT = new MethodAccess<Void>(BuiltInSelfTest.REFLECTION, "java/lang/Runtime.runFinalizersOnExit(Z)V");

  Launcher(String[] cmdLineArgs) throws Throwable {
    // Initialize container.
    Container.createInstance(cmdLineArgs);

    // Start updater service if system property 'com.obnonex.rules.autoreload' is set to 'true'.
    if (Flag.getBoolean("com.obnonex.rules.autoreload")) {
      // The updater is built on the environment's rules object, so the container has to exist
      // first; createInstance above must stay before this line.
      new RulesUpdaterService(Environment.getEnvironment().getJaf()).start();
    }
  }

  // Starts the guest application.
  public int run() throws Throwable {
    // Enable finalizers on exit if system property 'com.obnonex.run_finalizers_on_exit' is set to 'true'.
    if (Flag.getBoolean("com.obnonex.run_finalizers_on_exit")) {
      // On other hosts the flag has no effect beyond the log line below, which is written either
      // way.
      if (JREInfo.getHostInfo().isJava8Minus()) {
        // Static invocation.
        RUN_FINALIZERS_ON_EXIT.invokeStatic(Boolean.TRUE);
      }
      VMLog.info(LogCategory.LAUNCHER, "Runtime.runFinalizersOnExit(boolean) set to TRUE");
    }

    // Launch the guest and wait for its exit status.
    return GuestProcess.launch().waitFor();
  }

  ////////////////////////////////////////////////////////////////////////////
  // <p>                                                                    //
  //   Provides functionality to control container's lifecycle.             //
  // </p>                                                                   //
  ///////////////////////////////////////////////////////////////////////////
  public abstract static class Process {
    // Called when container shuts down.
    public abstract void containerExited(int exitStatus);
  }

  // Provides functionality to monitor container lifecycle
  private static class GuestProcess extends Process {
    /**
     * This is written only in containerExited and read only in waitFor, both under this object's
     * monitor.
     */
    private int exitStatus;
    private volatile boolean exited;

    /**
     * Constructs a new guest process, registers it with the container and starts the container.
     *
     * @throws Throwable  if an error occurs while starting the container
     */
    public static GuestProcess launch() throws Throwable {
      final GuestProcess launchedContainer = new GuestProcess();

      // Register shutdown hook.
      Runtime.getRuntime().addShutdownHook(launchedContainer.new ShutdownGuestApplication());

      // Start container.
      final Container container = Container.instance();
      // The launcher process must be set before HostInit.start, so that containerExited has a
      // target as soon as the container can exit.
      container.setLauncherProcess(launchedContainer);
      HostInit.start(container);

      return launchedContainer;
    }

    /**
     * Causes the current thread to wait, if necessary, until the guest application exit.
     *
     * @return               exitStatus
     * @throws InterruptedException  if another thread has interrupted the current thread before the exit
     */
    public synchronized int waitFor() throws InterruptedException {
      // The loop guards against spurious wakeups. If containerExited already ran, this returns at
      // once without waiting.
      while (!exited) {
        wait();
      }

      return exitStatus;
    }

    /**{@inheritDoc}*/
    @Override
    public synchronized void containerExited(int exitStatus) {
      // The status is stored before the flag is raised, and the waiters are woken only after both
      // are set.
      this.exitStatus = exitStatus;
      this.exited = true;
      notifyAll();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // <p>                                                                               //
    //   Called when JVM exits, causes container to exit and waits for it.               //
    //   Note: this actually is a shutdown hook.                                         //
    // </p>                                                                              //
    ///////////////////////////////////////////////////////////////////////////////////////
    private class ShutdownGuestApplication extends Thread {
      /**{@inheritDoc}*/
      @Override
      public void run() {
        final Container container = Container.instance();

        // The -1 is the status requested for an exit forced by the host. The hook then blocks
        // until containerExited runs, so the host JVM does not finish shutting down ahead of the
        // container.
        container.doExit(-1);

        try {
          waitFor();
        }
        catch (InterruptedException ignored) {
          VMLog.error("Host shutdown hook was interrupted? This should never happen!");
        }
      }
    }
  }
}
