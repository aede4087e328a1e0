// Stand-in for the container VM's guest view of an IBM JDK com.ibm.lang.management.ProcessorUsage (host IBM JDKs only).
package valvirel.host.com.ibm.lang.management;

public final class IBMProcessorUsageBackend {
  private final Object hostUsage;

  private IBMProcessorUsageBackend(Object hostUsage) {
    this.hostUsage = hostUsage;
  }

  public static IBMProcessorUsageBackend newBackend(Object hostUsage) {
    return hostUsage == null ? null : new IBMProcessorUsageBackend(hostUsage);
  }

  public Object getHostUsage() {
    return hostUsage;
  }
}
