/*
 * Builds and starts a host process through a single ProcessBuilder that each instance owns, with
 * redirects given as Redirect.Type names plus paths. startProcessInHost applies, in order, the
 * command, directory, environment rows and redirects. checkSecurityRules then checks the exec rule
 * and the file read and write rules against what the builder now holds, and only after that does
 * start run. The builder persists between calls, so a second call on the same instance starts from
 * the environment and directory left by the first.
 */
package valvirel.host.lang;

import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.Iterator;

import valvirel.core.config.Flag;
import valvirel.core.jaf.FileRuleExecUtils;

@Inaccessible
public final class ProcessBuilderBackend {

  public ProcessBackend startProcessInHost(final String[] cmdarray, final String dir, final String[][] env,
                                           final String inType, final String in,
                                           final String outType, final String out,
                                           final String errType, final String err,
                                           final boolean redirectErrorStream,
                                           final String jvc
  ) throws IOException {
    ProcessBackend.logExecAttempt(cmdarray, env, dir);
    boolean addAgent = false;
    String[][] subEnv = env;
    if (FORK_JAVA_WITH_PLUGIN) {
      // ProcessHelper decides whether the plugin is loaded, and that choice also produces the
      // replacement environment rows.
      boolean loadCascadePlugin = ProcessHelper.updateChildProcessCommandLine(cmdarray, jvc);
      subEnv = ProcessHelper.createNewChildProcessEnv(env, loadCascadePlugin);
      // only set when the command line was updated and a launcher pack path is configured
      addAgent = loadCascadePlugin && Flag.getValue("com.obnonex.LauncherPackPath") != null;
    }
    command(cmdarray);
    if (dir != null) directory(dir);
    // A null array leaves the inherited environment alone, and an empty array clears it. Otherwise
    // each non-null row puts row[0]=row[1] over the inherited entries, so every row needs at least
    // two elements.
    if (subEnv != null) {
      if (subEnv.length == 0) processBuilder.environment().clear();
      else for (String[] row : subEnv) {
        if (row != null) {
          putEnvironmentValue(row[0], row[1]);
        }
      }
    }
    // Each type string must name a Redirect.Type constant. The path is used only for READ, WRITE
    // and APPEND.
    Redirect stdin = toRedirect(inType, in);
    processBuilder.redirectInput(stdin);
    Redirect stdout = toRedirect(outType, out);
    processBuilder.redirectOutput(stdout);
    Redirect stderr = toRedirect(errType, err);
    processBuilder.redirectError(stderr);
    processBuilder.redirectErrorStream(redirectErrorStream);
    // Runs after every setting is applied, so the checks see the final command, environment,
    // directory and redirect files.
    checkSecurityRules();
    final Process hostProcess = processBuilder.start();
    return hostProcess != null ? new ProcessBackend(hostProcess, addAgent) : null;
  }

  private Redirect toRedirect(final String type, final String path) {
    // An unknown name makes valueOf throw IllegalArgumentException, and a null name throws
    // NullPointerException.
    Redirect.Type t = Enum.valueOf(Redirect.Type.class, type);
    switch (t) {
      case PIPE: return Redirect.PIPE;
      case INHERIT: return Redirect.INHERIT;
      case READ: return Redirect.from(new File(path));
      case WRITE: return Redirect.to(new File(path));
      case APPEND: return Redirect.appendTo(new File(path));
    }
    // Reached only for a constant that none of the cases above handle.
    VMLog.__assert(false, "unknown redirect type=" + t);
    throw new InternalError("Process error");
  }

  private void command(String[] cmdarray) {
    processBuilder.command(cmdarray);
  }

  private void directory(String dir) {
    processBuilder.directory(new File(dir));
  }

  private String putEnvironmentValue(String key, String value) {
    return processBuilder.environment().put(key, value);
  }

  private void checkSecurityRules () throws IOException {
    File dir = processBuilder.directory();
    // A null directory is passed as a null path.
    FileRuleExecUtils.checkExecRule(processBuilder.command(), toEnvArray(), dir != null ? dir.getPath() : null);
    ArrayList read = new ArrayList(3), write = new ArrayList(3);
    addRedirectFilePathToReadOrWritePaths(read, write, processBuilder.redirectInput());
    addRedirectFilePathToReadOrWritePaths(read, write, processBuilder.redirectOutput());
    addRedirectFilePathToReadOrWritePaths(read, write, processBuilder.redirectError());
    String[] readArray = (String[]) read.toArray(new String[read.size()]);
    String[] writeArray = (String[]) write.toArray(new String[write.size()]);
    FileRuleExecUtils.checkFileReadAndWriteRule(readArray, writeArray);
  } // end checkSecurityRules()

  private void addRedirectFilePathToReadOrWritePaths(ArrayList read, ArrayList write, Redirect redirect) {
    File f;
    // PIPE and INHERIT redirects have no file and add nothing. For example, stdin read from a.txt
    // and stdout appended to b.log give read=[a.txt] and write=[b.log].
    if ((f = redirect.file()) == null) return;
    if (redirect.type() == Redirect.Type.READ) {
      read.add(f.getPath());
    } else if (redirect.type() == Redirect.Type.WRITE || redirect.type() == Redirect.Type.APPEND) {
      write.add(f.getPath());
    }
  }

  /**
   * Produces one "KEY=value" string per entry, such as "PATH=/bin", in the map's iteration order.
   */
  private String[] toEnvArray() {
    Iterator keys = processBuilder.environment().keySet().iterator();
    final String[] envArray = new String[processBuilder.environment().size()];
    for (int i = 0; keys.hasNext() && i < envArray.length; i++) {
      String k = (String) keys.next();
      String v = (String) processBuilder.environment().get(k);
      envArray[i] = k + "=" + v;
     }
    return envArray;
  }

  /**
   * Starts with an empty command list until command() sets it.
   */
  private final ProcessBuilder processBuilder = new ProcessBuilder(new ArrayList());

  private final static boolean FORK_JAVA_WITH_PLUGIN =  Flag.getBoolean("com.obnonex.ForkJavaWithPlugin");

}
