/*
 * Lists the agent modules that can be switched off; each stays enabled unless a comma-separated
 * flag value names it or says ALL. The flag is parsed once, when the enum is initialised, and the
 * resulting settings are then printed.
 */
package valvirel.core.agent.secure;

import valvirel.core.Messages;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.FlagValueType;

public enum SecureModules
{
  TAINT,
  FILE,
  DESERIAL,
  DNS,
  REFLECT,
  SERVLET,
  SQL,
  NETWORK,
  
  METHOD_HOOKS,
  INVOKE_HOOKS,
  LATEST_USER_DEFINED_LOADER_HOOKS,
  LOAD_CLASS_HOOKS,
  PATCHING_HOOKS;
  
  /**
   * Starts true for every constant; the static block runs after all constants exist, so it can
   * only turn modules off.
   */
  private boolean enabled = true;
  
  static 
  {
    String modules = Flag.getValue("com.obnonex.DisableModules");
    // A null or empty flag leaves every module on and prints no table; matching ignores case
    // because the value is upper-cased first.
    if (modules != null && modules.length() > 0)
    {
      modules = modules.toUpperCase();
      configure(modules);
    }
  }

  private static void configure(String modules)
  {
    // Names are not trimmed, so "taint,sql" disables both TAINT and SQL, while "taint, sql"
    // disables only TAINT and gives a warning for " SQL".
    for (String name : modules.split(","))
    {
      if ("ALL".equals(name))
      {
        for (SecureModules module : SecureModules.values())
          module.enabled = false;
      }
      else
      {
        try
        {
          SecureModules.valueOf(name).enabled = false;
        }
        catch (IllegalArgumentException e)
        {
          ConsoleLogger.warning(Messages.invalidModule(name));
        }
      }
    } // for
    
    showSettings();
  }
  
  private static final void showSettings()
  {
    ConsoleLogger.startOptionTableInfo("com.obnonex.DisableModules Flags");
    for (SecureModules module : SecureModules.values())
    {
      String option = module.toString().toLowerCase();
      String value = String.valueOf(module.enabled);
      String config = "trampolines,hooks";
      ConsoleLogger.addOptionTableInfo(FlagValueType.BOOLEAN, option, value, config);
    }
    ConsoleLogger.endOptionTableInfo();
  }
  
  public boolean isEnabled()
  {
    // The taint module is always off when the parallel startup workaround flag is set.
    if (this == TAINT && SecureAgentEnvironment.ENABLE_RENSERVER_TEMP_WORKAROUND)
      return false;
    
    return enabled;
  }
  
} // SecureModules
