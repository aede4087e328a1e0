// Stand-in for the container VM's guest view of a java.lang.management.MemoryUsage.
package valvirel.host.lang.management;

import java.lang.management.MemoryUsage;

public final class MemoryUsageBackend {
  final MemoryUsage usage;

  private MemoryUsageBackend(MemoryUsage usage) {
    this.usage = usage;
  }

  public static MemoryUsageBackend getBackend(MemoryUsage usage) {
    return usage == null ? null : new MemoryUsageBackend(usage);
  }
}
