/*
 * Starts agent mode in three steps: the flags are checked, a warning is logged when automatic rule
 * reloading is requested, and a SecureAgentEnvironment built on the given Instrumentation is then
 * initialized.
 */
package valvirel.core.agent;

import java.lang.instrument.Instrumentation;

import valvirel.core.agent.secure.SecureAgentEnvironment;
import valvirel.core.Messages;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.KeepClassMember;

/**
 * The start of the agent mode (products SECURE and PATCH), reached by obnonex.Container's premain
 * through reflection before the application's main.
 */
public final class AgentMain
{
  private AgentMain()
  {
  }

  @KeepClassMember
  public static void start(Instrumentation instrumentation) throws Exception
  {
    BuiltInSelfTest.checkFlags();

    // The rules are not reloaded in agent mode: the application runs on with those loaded at start.
    if (Flag.getBoolean("com.obnonex.rules.autoreload"))
      ConsoleLogger.warning(Messages.RULES_AUTORELOAD_NOT_SUPPORTED);

    // Any exception thrown while the environment is built or initialized goes straight to the
    // caller, since start declares throws Exception.
    AgentEnvironment environment = new SecureAgentEnvironment(instrumentation);
    environment.init();
  }

} // AgentMain
