/*
 * Configures a java.lang.instrument agent environment whose security features are switched on or
 * off per module through SecureModules. The constructor registers every supported rule type.
 * init() brings up the taint engine when the TAINT module is on, and then runs the base
 * initialisation. The other overrides give the base class the method consumers and trampoline
 * hooks of each enabled module, widen its agent-class check with the taint trampoline's classes,
 * and decide which rules the agent accepts and which factory builds them. The one field,
 * taintTrampolineImpl, is written by the taint setup and read by the class checks and by the
 * tainting trampoline registration.
 */
package valvirel.core.agent.secure;

import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrRule;
import renlera.api.socket.ArmrSocket;

import java.lang.instrument.Instrumentation;
import java.util.EnumSet;

import valvirel.core.agent.AgentEnvironment;
import valvirel.core.agent.ReflectConsumer;
import valvirel.core.agent.ReflectTrampolineImpl;
import valvirel.core.armr.ArmrSupport;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.deserial.DeserialConsumer;
import valvirel.core.deserial.DeserialTrampolineImpl;
import valvirel.core.deserial.XmlDecoderTrampolineImpl;
import valvirel.core.dns.CommonDNSLookupTrampolineImpl;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.file.FileConstructorConsumer;
import valvirel.core.file.FileTrampolineImpl;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.network.NetworkTrampolineImpl;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.Consumer;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.InvokeHookConsumer;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodHookConsumer;
import valvirel.core.recompiler.StringConcatFactoryConsumer;
import valvirel.core.servlet.CommonServletTrampolineImpl;
import valvirel.core.servlet.SanitizationTrampolineImpl;
import valvirel.core.servlet.WeblogicJspWriterTrampolineImpl;
import valvirel.core.servlet.WeblogicServletOutputStreamTrampolineImpl;
import valvirel.core.sql.CommonSQLTrampolineImpl;
import valvirel.core.tainting.CommonStringBufferTrampolineImpl;
import valvirel.core.tainting.CommonStringBuilderTrampolineImpl;
import valvirel.core.tainting.CommonStringConcatFactoryTrampoline;
import valvirel.core.tainting.CommonStringConstructorTrampolineImpl;
import valvirel.core.tainting.CommonStringTrampolineImpl;
import valvirel.core.tainting.CommonURLCoderTrampolineImpl;
import valvirel.core.tainting.JDKTaintPropagationTrampolineImpl;
import valvirel.core.tainting.StringConstructorConsumer;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintDebugger;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintTrampolineImpl;
import valvirel.core.tainting.TestStringBufferTrampolineImpl;
import valvirel.core.tainting.TestStringBuilderTrampolineImpl;
import valvirel.core.tainting.TestStringConcatFactoryTrampolineImpl;
import valvirel.core.tainting.TestStringTrampolineImpl;

/**
 * Defines the behaviour of Secure Agent.
 */
public final class SecureAgentEnvironment extends AgentEnvironment
{
  /**
   * Set only by initTaintingEngine, so it stays null when TAINT is disabled; the class checks
   * below treat null as meaning no trampoline classes.
   */
  private TaintTrampolineImpl taintTrampolineImpl;

  // When set, the taint module is treated as disabled (see SecureModules.isEnabled()).
  static final boolean ENABLE_RENSERVER_TEMP_WORKAROUND = Flag.getBoolean("com.obnonex.EnableParallelStartupForRENServer");

  public SecureAgentEnvironment(Instrumentation instrumentation)
  {
    super(instrumentation);
    // Announces all rule types in ArmrSupport.ALL_SUPPORTED_RULE_TYPES; supportsArmrRule later
    // narrows this per rule, for example by rejecting TLS-related socket actions.
    ArmrSupport.registerArmrInfo(ArmrSupport.ALL_SUPPORTED_RULE_TYPES);
  }

  @Override
  protected void init() throws Exception
  {
    // The taint engine is set up before super.init() so that taintTrampolineImpl is already
    // assigned when a later step, such as addTaintingTrampolines, reads it.
    if (SecureModules.TAINT.isEnabled())
      initTaintingEngine();

    super.init();
  } // init()

  private void initTaintingEngine() throws Exception
  {
    // Keeps the initialised taint trampoline so that addTaintingTrampolines can register this same
    // instance rather than a new one.
    this.taintTrampolineImpl = TaintTrampolineImpl.initialize(getInstrumentation());
    // When the backend cannot taint, the environment self-test decides the outcome, and the result
    // of failIfEnabled is thrown, which ends init before any test trampolines are created.
    if (!TaintBackend.isTaintingSupported())
      throw BuiltInSelfTest.ENVIRONMENT.failIfEnabled("Memory tracing is not supported");

    // Test trampolines are built only in taint-debugging mode; no reference to them is kept, so
    // any effect they have comes from their constructors.
    if (TaintDebugger.TEST_TAINTING)
    {
      new TestStringTrampolineImpl();
      new TestStringBufferTrampolineImpl();
      new TestStringBuilderTrampolineImpl();

      // The string-concatenation factory exists only from Java 9 onward, so its test trampoline is
      // skipped on older runtimes.
      if (JREInfo.getHostInfo().isJava9Plus())
      {
        new TestStringConcatFactoryTrampolineImpl();
      }
    }
  }

  /**
   * No class consumers are contributed; the base class receives an empty array.
   */
  @Override
  protected ClassConsumer[] getClassConsumers()
  {
    return new ClassConsumer[]{
    };
  }

  /**
   * No field consumers are contributed either.
   */
  @Override
  protected FieldConsumer[] getFieldConsumers()
  {
    return new FieldConsumer[]{
    };
  }

  /**
   * Each entry comes from a getter that yields null when its module is disabled or the runtime is
   * older than Java 9, so the returned array can hold null slots; with every module disabled on
   * Java 8, all ten entries are null.
   */
  @Override
  protected MethodConsumer[] getMethodConsumers()
  {
    return new MethodConsumer[]{

      // recompile String concat
      getStringConcatFactoryConsumer(),

      getLoadClassConsumer(),
      getLatestUserDefinedLoaderConsumer(),

      getPatchRuleConsumer(),

      getMethodHookConsumer(),
      getInvokeHookConsumer(),

      getStringConstructorConsumer(),

      getFileConstructorConsumer(),

      getDeserialConsumer(),

      getReflectConsumer()
    };
  }

  /**
   * This override and the two that follow keep the base class's consumer only while the matching
   * SecureModules flag is on; disabling that module through the flag turns the slot into null.
   */
  @Override
  protected MethodConsumer getLoadClassConsumer()
  {
    if (SecureModules.LOAD_CLASS_HOOKS.isEnabled())
      return super.getLoadClassConsumer();
    else
      return null;
  }

  @Override
  protected MethodConsumer getLatestUserDefinedLoaderConsumer()
  {
    if (SecureModules.LATEST_USER_DEFINED_LOADER_HOOKS.isEnabled())
      return super.getLatestUserDefinedLoaderConsumer();
    else
      return null;
  }

  @Override
  protected MethodConsumer getPatchRuleConsumer()
  {
    if (SecureModules.PATCHING_HOOKS.isEnabled())
      return super.getPatchRuleConsumer();
    else
      return null;
  }


  /**
   * Gated on the Java version rather than a module flag, because the concatenation factory it
   * rewrites exists only from Java 9 onward.
   */
  private MethodConsumer getStringConcatFactoryConsumer()
  {
    if (JREInfo.getHostInfo().isJava9Plus())
      return (MethodConsumer) Consumer.load(StringConcatFactoryConsumer.class);
    else
      return null;
  }

  /**
   * Consumer.load is given the consumer class and its result is cast; each getter below repeats
   * this load-and-cast pattern behind its own module flag.
   */
  private MethodConsumer getMethodHookConsumer()
  {
    if (SecureModules.METHOD_HOOKS.isEnabled())
      return (MethodConsumer) Consumer.load(MethodHookConsumer.class);
    else
      return null;
  }

  private MethodConsumer getInvokeHookConsumer()
  {
    if (SecureModules.INVOKE_HOOKS.isEnabled())
      return (MethodConsumer) Consumer.load(InvokeHookConsumer.class);
    else
      return null;
  }

  /**
   * Gated by TAINT, the same flag used by init and addTrampolines, so string-constructor rewriting
   * is active exactly when the taint engine is.
   */
  private MethodConsumer getStringConstructorConsumer()
  {
    if (SecureModules.TAINT.isEnabled())
    {
      return (MethodConsumer) Consumer.load(StringConstructorConsumer.class);
    }
    else
    {
      return null;
    }
  }

  private MethodConsumer getFileConstructorConsumer()
  {
    if (SecureModules.FILE.isEnabled())
    {
      return (MethodConsumer) Consumer.load(FileConstructorConsumer.class);
    }
    else
    {
      return null;
    }
  }

  private MethodConsumer getDeserialConsumer()
  {
    if (SecureModules.DESERIAL.isEnabled())
    {
      return (MethodConsumer) Consumer.load(DeserialConsumer.class);
    }
    else
    {
      return null;
    }
  }

  private MethodConsumer getReflectConsumer()
  {
    if (SecureModules.REFLECT.isEnabled())
    {
      return (MethodConsumer) Consumer.load(ReflectConsumer.class);
    }
    else
    {
      return null;
    }
  }

  /**
   * A class counts when the base check accepts it or the taint trampoline recognises it; without a
   * taint trampoline, only the base check applies.
   */
  @Override
  public boolean isObnonexClass(ClassLoader loader, String className)
  {
    return super.isObnonexClass(loader, className)
      || this.isTrampolineClass(loader, className);
  }

  /**
   * Returns false whenever the taint engine has not been initialised, for example when TAINT is
   * disabled or init has not yet run.
   */
  private boolean isTrampolineClass(ClassLoader loader, String className)
  {
    if (this.taintTrampolineImpl != null)
      return this.taintTrampolineImpl.isTaintedClass(loader, className);

    return false;
  }

  /**
   * The Class-object variant of the same two-part check, using the same null guard.
   */
  @Override
  public boolean isObnonexClass(Class c)
  {
    return super.isObnonexClass(c)
      || this.isTrampolineClass(c);
  }

  private boolean isTrampolineClass(Class c)
  {
    if (this.taintTrampolineImpl != null)
      return this.taintTrampolineImpl.isTaintedClass(c);

    return false;
  }

  /**
   * Base trampolines are added first, then each module adds its own hooks only if its flag is on;
   * the flags are read again here, and TAINT's answer cannot change after SecureModules is
   * initialised, so this matches the decision made in init.
   */
  @Override
  protected void addTrampolines()
  {
    super.addTrampolines();

    if (SecureModules.TAINT.isEnabled())
      this.addTaintingTrampolines();

    if (SecureModules.REFLECT.isEnabled())
      this.addReflectTrampolines();

    if (SecureModules.SERVLET.isEnabled())
      this.addServletTrampolines();

    if (SecureModules.SQL.isEnabled())
      this.addSQLTrampolines();

    if (SecureModules.FILE.isEnabled())
      this.addFileTrampolines();

    if (SecureModules.DESERIAL.isEnabled())
      this.addDeserialTrampolines();

    if (SecureModules.NETWORK.isEnabled())
      this.addNetworkTrampolines();

    if (SecureModules.DNS.isEnabled())
      this.addDNSTrampolines();
  }

  private void addReflectTrampolines()
  {
    TrampolineLoader.addRecompilerHooks(new ReflectTrampolineImpl());
  }

  private void addNetworkTrampolines()
  {
    TrampolineLoader.addRecompilerHooks(new NetworkTrampolineImpl());
  }

  private void addDeserialTrampolines()
  {
    TrampolineLoader.addRecompilerHooks(new DeserialTrampolineImpl());

    TrampolineLoader.addRecompilerHooks(new XmlDecoderTrampolineImpl());
  }

  private void addFileTrampolines()
  {
    TrampolineLoader.addRecompilerHooks(new FileTrampolineImpl());
  }

  private void addSQLTrampolines()
  {
    TrampolineLoader.addRecompilerHooks(new CommonSQLTrampolineImpl());
  }

  private void addServletTrampolines()
  {
    TrampolineLoader.addRecompilerHooks(new CommonServletTrampolineImpl());
    TrampolineLoader.addRecompilerHooks(new WeblogicServletOutputStreamTrampolineImpl());
    TrampolineLoader.addRecompilerHooks(new WeblogicJspWriterTrampolineImpl());
    TrampolineLoader.addRecompilerHooks(new SanitizationTrampolineImpl());
  }

  private void addDNSTrampolines()
  {
    TrampolineLoader.addRecompilerHooks(new CommonDNSLookupTrampolineImpl());
  }

  /**
   * Registers the instance kept by initTaintingEngine; because both steps are gated on TAINT, the
   * instance is non-null here provided init has already run.
   */
  private void addTaintingTrampolines()
  {
    TrampolineLoader.addRecompilerHooks(this.taintTrampolineImpl);

    TrampolineLoader.addRecompilerHooks(new CommonStringTrampolineImpl());
    TrampolineLoader.addRecompilerHooks(new CommonStringBufferTrampolineImpl());
    TrampolineLoader.addRecompilerHooks(new CommonStringBuilderTrampolineImpl());
    TrampolineLoader.addRecompilerHooks(new CommonStringConstructorTrampolineImpl());
    TrampolineLoader.addRecompilerHooks(new JDKTaintPropagationTrampolineImpl());
    TrampolineLoader.addRecompilerHooks(new CommonURLCoderTrampolineImpl());

    // Concatenation-factory propagation is added only on Java 9 and later, matching
    // getStringConcatFactoryConsumer.
    if (JREInfo.getHostInfo().isJava9Plus())
    {
      TrampolineLoader.addRecompilerHooks(new CommonStringConcatFactoryTrampoline());
    }
  }

  /**
   * Makes SecureAgentRuleFactory the source of rule sets and rules for this agent.
   */
  @Override
  protected RuleFactory createRuleFactory()
  {
    return new SecureAgentRuleFactory();
  }

  /**
   * Reports support unconditionally, even when TAINT is disabled; in that case the two tainting
   * setters below do nothing.
   */
  @Override
  public boolean isTaintingSupported()
  {
    return true;
  }

  @Override
  public void setTaintingEnabled(EnumSet<TaintSource> taintSource)
  {
    // The sources are passed to the backend only when the taint module is on; with TAINT disabled
    // the request is ignored.
    if (SecureModules.TAINT.isEnabled())
      TaintBackend.setTaintingEnabled(taintSource);
  }

  @Override
  public void setTaintingDisabled()
  {
    if (SecureModules.TAINT.isEnabled())
      TaintBackend.setTaintingDisabled();
  }

  @Override
  public boolean supportsArmrRule(ArmrRule rule)
  {
    // Only socket rules whose action carries an attribute are examined, and all others are
    // accepted: a socket rule with the SECURE attribute yields false, one with any other attribute
    // yields true, and a non-socket rule always yields true.
    if (rule instanceof ArmrSocket)
    {
      if (((ArmrSocket)rule).getAction() instanceof ArmrActionWithAttribute)
      {
        ArmrActionWithAttribute action = (ArmrActionWithAttribute)((ArmrSocket)rule).getAction();
        
        // socket actions with UPGRADE_TLS or SECURE attributes are not supported
        return action.getAttribute() != ArmrActionAttribute.UPGRADE_TLS &&
               action.getAttribute() != ArmrActionAttribute.SECURE;
      }
      else
      {
        return true;
      }
    }
    else
    {
      return true;
    }
  }

  @Override
  public String getAgentLabel()
  {
    return "Secure Agent";
  }

  @Override
  public String toString()
  {
    return "Obnonex Secure Agent";
  }

} // SecureAgentEnvironment
