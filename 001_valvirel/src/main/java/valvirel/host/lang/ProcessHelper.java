/*
 * Prepares a child process launch so the child runs under the agent. updateChildProcessCommandLine
 * recognizes a java launcher by its file name and can swap it. The two createNewChildProcessEnv
 * overloads add -javaagent with the agent jar to JAVA_TOOL_OPTIONS, one for "key=value" arrays and
 * one for {key, value} rows. Both return their input unchanged when loadPlugin is false.
 */
package valvirel.host.lang;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import valvirel.core.env.Environment;

/**
 * Forks a guest's java child under the agent: a java command line is pointed at the container's
 * launcher, and its environment loads the agent jar through JAVA_TOOL_OPTIONS.
 */
final class ProcessHelper {

  private static final String TOOL_OPTIONS = "JAVA_TOOL_OPTIONS";

  /**
   * @return whether the command is a java launcher, now replaced by jvc when one is given
   */
  static boolean updateChildProcessCommandLine(final String[] cmdarray, final String jvc) {
    // Only the file name is compared, so "/usr/bin/java" matches while "javaw" does not.
    final String name = new File(cmdarray[0]).getName();
    if (!name.equals("java") && !name.equals("java.exe")) {
      return false;
    }
    if (jvc != null) {
      // The array is changed in place, so the caller's command line sees the new launcher.
      cmdarray[0] = jvc;
    }
    return true;
  }

  /**
   * @param envp "key=value" entries, null for the inherited environment
   */
  static String[] createNewChildProcessEnv(final String[] envp, final boolean loadPlugin) {
    if (!loadPlugin) {
      return envp;
    }
    String[] env = envp;
    if (env == null) {
      // With no explicit environment the child inherits this one, so it is copied into "key=value"
      // form before the option is added.
      final Map<String, String> inherited = System.getenv();
      env = new String[inherited.size()];
      int n = 0;
      for (Map.Entry<String, String> e : inherited.entrySet()) {
        env[n++] = e.getKey() + "=" + e.getValue();
      }
    }
    for (int i = 0; i < env.length; i++) {
      if (env[i] != null && env[i].startsWith(TOOL_OPTIONS + "=")) {
        // The array is cloned before the edit so the caller's array stays unchanged; only the
        // first JAVA_TOOL_OPTIONS entry is rewritten.
        env = env.clone();
        env[i] = TOOL_OPTIONS + "=" + withAgent(env[i].substring(TOOL_OPTIONS.length() + 1));
        return env;
      }
    }
    // No entry was found, so one is appended: {"A=1"} becomes {"A=1",
    // "JAVA_TOOL_OPTIONS=-javaagent:" followed by the jar path}.
    final String[] result = Arrays.copyOf(env, env.length + 1);
    result[env.length] = TOOL_OPTIONS + "=" + withAgent(null);
    return result;
  }

  /**
   * @param env {key, value} rows added to the inherited environment, null for none
   */
  static String[][] createNewChildProcessEnv(final String[][] env, final boolean loadPlugin) {
    if (!loadPlugin) {
      return env;
    }
    String inherited = System.getenv(TOOL_OPTIONS);
    String[][] rows = env == null ? new String[0][] : env;
    for (String[] row : rows) {
      // The loop does not stop at a match, so the last matching row's value replaces the inherited
      // one as the base.
      if (row != null && TOOL_OPTIONS.equals(row[0])) {
        inherited = row[1];
      }
    }
    // Existing rows are never edited; the combined value goes into a new last row, so inherited
    // "-Xmx1g" becomes "-Xmx1g -javaagent:" plus the jar path.
    rows = Arrays.copyOf(rows, rows.length + 1);
    rows[rows.length - 1] = new String[] {TOOL_OPTIONS, withAgent(inherited)};
    return rows;
  }

  static long getPID(final Process process) {
    return process.pid();
  }

  private static String withAgent(final String options) {
    final String agent = "-javaagent:" + Environment.getEnvironment().getAgentJarFile().getPath();
    // Existing options come first and the agent flag follows after a space; null or empty options
    // give the flag alone.
    return options == null || options.isEmpty() ? agent : options + " " + agent;
  }

  private ProcessHelper() {
  }
}
