/*
 * Provides the environment for a JVM run with a java agent: it holds the Instrumentation, the
 * firewall and the boot flag. init runs at start-up, installs the environment, the access
 * singletons and the trampolines before loading the rules, and only then marks the environment
 * booted. Subclasses supply the class, field and method consumers and may override the three
 * optional consumers and addTrampolines. The isObnonexClass overloads tell the agent's own classes
 * apart from application classes by the prefix of their slash-form names.
 */
package valvirel.core.agent;

import java.lang.instrument.Instrumentation;

import valvirel.core.access.Access;
import valvirel.core.armr.patch.PatchTrampolineImpl;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.Environment;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.recompiler.ActionTrampolineImpl;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.TagTrampolineImpl;

/**
 * The environment of a plain JVM started with the java agent: the application runs in this JVM,
 * and the recompiler rewrites its classes through the consumers and trampolines given here.
 */
public abstract class AgentEnvironment extends Environment
{
  /**
   * Each prefix ends with a slash, so only whole package names match: valvirel/core/X matches, but
   * valvirelx/Y does not.
   */
  private static final String[] AGENT_PACKAGES = { "valvirel/", "renlera/", "obnonex/", "drlvm/" };

  private final Instrumentation instrumentation;

  /**
   * This stays null until init creates it, so getJaf returns null before then.
   */
  private JavaApplicationFirewall jaf;

  /**
   * The field is volatile so that threads other than the one running init see the change once the
   * rules have loaded.
   */
  private volatile boolean booted;

  protected AgentEnvironment(Instrumentation instrumentation)
  {
    this.instrumentation = instrumentation;
  }

  /**
   * Installs this environment before anything asks for it (ThreadState keeps the first one), then
   * the access singletons and the trampolines, and loads the rules. An invalid rule
   * stops the JVM before the application runs.
   */
  protected void init() throws Exception
  {
    Environment.install(this);
    Access.installAll();

    addTrampolines();

    jaf = new JavaApplicationFirewall(this);
    try
    {
      jaf.initRules();
    } catch (InvalidRuleException ex)
    {
      // When this flag is set, the whole exception is logged with its stack trace; otherwise only
      // its message is logged.
      if (Flag.getBoolean("com.obnonex.ShowStart"))
        ConsoleLogger.severe(ex);
      else
        ConsoleLogger.severe(ex.getMessage());

      // halt stops the JVM at once, without running shutdown hooks, and uses -1 as the exit
      // status.
      Runtime.getRuntime().halt(-1);
    }
    // This line is reached only when initRules returns normally. Any other exception leaves booted
    // false and passes to the caller.
    booted = true;
  }

  protected abstract ClassConsumer[] getClassConsumers();

  protected abstract FieldConsumer[] getFieldConsumers();

  protected abstract MethodConsumer[] getMethodConsumers();

  /**
   * The recompiler's own consumers of class loading and patch rules; null, none without it.
   */
  protected MethodConsumer getLoadClassConsumer()
  {
    return null;
  }

  protected MethodConsumer getLatestUserDefinedLoaderConsumer()
  {
    return null;
  }

  protected MethodConsumer getPatchRuleConsumer()
  {
    return null;
  }

  /**
   * Registers the callbacks every agent has, as the container does.
   */
  protected void addTrampolines()
  {
    TrampolineLoader.addRecompilerHooks(new PatchTrampolineImpl());
    TrampolineLoader.addRecompilerHooks(new ActionTrampolineImpl());
    TrampolineLoader.addRecompilerHooks(new TagTrampolineImpl());
  }

  @Override
  public Instrumentation getInstrumentation()
  {
    return instrumentation;
  }

  @Override
  public JavaApplicationFirewall getJaf()
  {
    return jaf;
  }

  /**
   * False until the rules are loaded; until then socket rules allow and thread events stay
   * transient.
   */
  @Override
  public boolean isBooted()
  {
    return booted;
  }

  @Override
  public boolean isObnonexClass(Class c)
  {
    // Class names use dots, so they are converted to slash form first; for example,
    // valvirel.core.Foo becomes valvirel/core/Foo.
    return isAgentPackage(c.getName().replace('.', '/'));
  }

  @Override
  public boolean isObnonexClass(ClassLoader loader, String className)
  {
    // The loader is not used here, and className must already be in slash form for the prefixes to
    // match.
    return isAgentPackage(className);
  }

  private static boolean isAgentPackage(String slashName)
  {
    for (String prefix : AGENT_PACKAGES)
    {
      if (slashName.startsWith(prefix))
        return true;
    }
    return false;
  }

} // AgentEnvironment
