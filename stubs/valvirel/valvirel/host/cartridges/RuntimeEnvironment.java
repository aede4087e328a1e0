// Stand-in for the container VM's runtime environment (where the container and its guest JDK live).
package valvirel.host.cartridges;

import valvirel.core.config.Flag;

public final class RuntimeEnvironment {
  // The guest-side jar, built by 002_sun.
  public static final String GUEST_JAR_FILE = "sun-guest.jar";

  private static final RuntimeEnvironment INSTANCE = new RuntimeEnvironment();

  public static RuntimeEnvironment getInstance() {
    return INSTANCE;
  }

  public String getContainerHomePath() {
    return Flag.getValue("com.obnonex.ContainerHome");
  }

  private RuntimeEnvironment() {
  }
}
