// Stand-in for the container VM's host start-up (HostInit): it keeps the Instrumentation and
// starts the container; the guest runtime it would prepare is the host JDK here.
package valvirel.host;

import java.lang.instrument.Instrumentation;

import valvirel.host.jvc.Container;

public final class HostInit {
  private static Instrumentation instrumentationAPI;

  public static void main(Instrumentation instrumentation, String[] cmdLineArgs) {
    instrumentationAPI = instrumentation;
  }

  public static Instrumentation getInstrumentationAPI() {
    return instrumentationAPI;
  }

  public static void start(Container container) {
    container.start();
  }

  // Runs just before the guest's main; nothing is left to set up here.
  public static void post_init() {
  }

  private HostInit() {
  }
}
