// Stand-in for the container VM's guest view of an IBM JDK com.ibm.lang.management.MemoryUsage (host IBM JDKs only).
package valvirel.host.com.ibm.lang.management;

public final class IBMMemoryUsageBackend {
  private final Object hostUsage;

  private IBMMemoryUsageBackend(Object hostUsage) {
    this.hostUsage = hostUsage;
  }

  public static IBMMemoryUsageBackend newBackend(Object hostUsage) {
    return hostUsage == null ? null : new IBMMemoryUsageBackend(hostUsage);
  }

  public Object getHostUsage() {
    return hostUsage;
  }
}
