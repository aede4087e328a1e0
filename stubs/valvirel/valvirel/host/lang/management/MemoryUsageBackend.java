// Stand-in for the container VM's guest view of a java.lang.management.MemoryUsage.
package valvirel.host.lang.management;

import java.lang.management.MemoryUsage;

public final class MemoryUsageBackend {
  private MemoryUsageBackend() {
  }

  public static MemoryUsageBackend getBackend(MemoryUsage usage) {
    return usage == null ? null : new MemoryUsageBackend();
  }
}
