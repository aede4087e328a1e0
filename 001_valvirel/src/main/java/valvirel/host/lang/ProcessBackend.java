/*
 * Wraps a host Process started for guest code. attachToPrime logs the request. When the fork flag
 * is set, it also lets ProcessHelper rewrite the command line and environment. It then checks the
 * exec rule and runs runtime.exec. Read and write calls go to streams that the setup methods must
 * fetch first; before that the fields are null. Newer Process methods are reached by reflection
 * through MethodAccess objects that are built lazily and shared by all instances.
 */
package valvirel.host.lang;

import drlvm.misc.BuildInfo;
import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.jaf.FileRuleExecUtils;
import valvirel.core.utils.MethodAccess;
import valvirel.host.io.FileBackend;

@Inaccessible
public class ProcessBackend {

  public static ProcessBackend attachToPrime(RuntimeBackend runtime,
                                             String[] cmdarray,
                                             String[] envp,
                                             String dir,
                                             String jvc) throws IOException {
    logExecAttempt(cmdarray, envp, dir);
    boolean addAgent = false;
    if (FORK_JAVA_WITH_PLUGIN) {
      // ProcessHelper decides whether the plugin is loaded, and that result also shapes the new
      // environment.
      boolean loadObnonexPlugin = ProcessHelper.updateChildProcessCommandLine(cmdarray, jvc);
      envp = ProcessHelper.createNewChildProcessEnv(envp, loadObnonexPlugin);
      // only set when the command line was updated and a launcher pack path is configured
      addAgent = loadObnonexPlugin && Flag.getValue("com.obnonex.LauncherPackPath") != null;
    }
    // The check runs after any rewriting, so the rule sees the command and environment that will
    // actually be executed.
    FileRuleExecUtils.checkExecRule(cmdarray, envp, dir);
    final Process process = runtime.exec(cmdarray, envp, dir);
    // A null process from exec gives a null backend.
    return process != null ? new ProcessBackend(process, addAgent) : null;
  }

   /**
    * Takes Object[] so callers can pass either String[] or String[][] environments. deepToString
    * prints nested rows in full.
    */
   static void logExecAttempt(final String[] cmdarray, final Object[] envp, final String dir) {
    if (DEBUG_BUILD) {
      VMLog.infoWithTrace("exec call being made...");
      VMLog.info(" cmdarray=" + Arrays.toString(cmdarray));
      VMLog.info(" envp=" + Arrays.deepToString(envp));
      VMLog.info(" dir=" + dir);
    }
  }

  private void logPID(final boolean Waratekagent) {
    if (DEBUG_BUILD) {
      VMLog.info(" pid=" + pid);
      // On a non-Unix file system with the agent added, the log also notes that the pid may belong
      // to a parent native process.
      if (Waratekagent && !FileBackend.isUnixFileSystem()) {
        VMLog.info("     **** Windows JLP: pid may be of the JLP native process, parent of child Obnonex agent process");
      }
    }
  }

  ProcessBackend(final Process hostProcess, final boolean Obnonex ) {
    this.hostProcess = hostProcess;
    // The pid is read once, at construction, and is used only for logging.
    this.pid = ProcessHelper.getPID(hostProcess);
    logPID(Obnonex);
  }

  public void setupInput() {
    // Must be called before availableIn or readIn; until then input is null.
    input = hostProcess.getInputStream();
  }

  public void setupOutput() {
    // Must be called before writeOut, writeFlush or closeOut.
    output = hostProcess.getOutputStream();
  }

  public void setupError() {
    // Must be called before availableErr or readErr.
    error = hostProcess.getErrorStream();
  }

  // Process

  public void destroy() {
    hostProcess.destroy();
  }

  public int exitValue() {
    return hostProcess.exitValue();
  }

  public int waitFor() throws InterruptedException {
    return hostProcess.waitFor();
  }

  public void writeOut(int b) throws IOException {
    output.write(b);
  }

  public void writeOut(byte b[], int off, int len) throws IOException {
    output.write(b, off, len);
  }

  public void writeFlush() throws IOException {
    output.flush();
  }

  public void closeOut() throws IOException {
    output.close();
  }

  public int availableIn() throws IOException {
    return input.available();
  }

  public int readIn() throws IOException {
    return input.read();
  }

  public int readIn(byte b[], int off, int len) throws IOException {
    return input.read(b, off, len);
  }

  public int availableErr() throws IOException {
    return error.available();
  }

  public int readErr() throws IOException {
    return error.read();
  }

  public int readErr(byte b[], int off, int len) throws IOException {
    return error.read(b, off, len);
  }

  /**
   * Invokes Process.waitFor(long, TimeUnit) reflectively.
   * @param timeout to wait for process
   * @param unitName name of the TimeUnit
   * @return whether the process has terminated
   * @throws InterruptedException
   */
  public boolean waitFor(long timeout, String unitName) throws InterruptedException {
    // unitName must exactly match a TimeUnit constant name, such as "SECONDS"; any other name
    // makes valueOf throw IllegalArgumentException. A null name passes a null unit.
    TimeUnit unit = unitName != null ? TimeUnit.valueOf(unitName) : null;
    if (waitFor == null) {
      // Built on first call and stored statically, so all instances share it.
      waitFor = new MethodAccess(BuiltInSelfTest.REFLECTION, "java/lang/Process.waitFor(JLjava/util/concurrent/TimeUnit;)Z");
    }
    return waitFor.invokeBoolean(hostProcess, timeout, unit);
  }

  /**
   * Invokes Process.destroyForcibly() reflectively.
   */
  public void destroyForcibly() {
    if (destroyForcibly == null) {
      // Built on first call and shared by all instances. The Process the method returns is
      // discarded.
      destroyForcibly = new MethodAccess(BuiltInSelfTest.REFLECTION, "java/lang/Process.destroyForcibly()Ljava/lang/Process;");
    }
    destroyForcibly.invoke(hostProcess);
  }

  /**
   * Invokes Process.isAlive() reflectively.
   * @return whether the process is still alive
   */
  public boolean isAlive() {
    if (isAlive == null) {
      // Built on first call and shared by all instances, like the other reflective accessors.
      isAlive = new MethodAccess(BuiltInSelfTest.REFLECTION, "java/lang/Process.isAlive()Z");
    }
    return isAlive.invokeBoolean(hostProcess);
  }

  public Object guestStderr;

  private static MethodAccess waitFor;

  private static MethodAccess destroyForcibly;

  private static MethodAccess isAlive;

  private final Process hostProcess;

  private final long pid;

  private InputStream input;

  private OutputStream output;

  private InputStream error;

  /**
   * Read once at class initialization; it gates all exec and pid logging.
   */
  private final static boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

  private final static boolean FORK_JAVA_WITH_PLUGIN =  Flag.getBoolean("com.obnonex.ForkJavaWithPlugin");

}
