// Stand-in for the container VM's GarbageCollectorMXBean backend: the names of the host's memory
// pools, the keys of a GcInfo's memory usage maps.
package valvirel.host.lang.management;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.List;

public final class GarbageCollectorMXBeanBackend {
  public static String[] getAllPoolNames() {
    List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
    String[] names = new String[pools.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = pools.get(i).getName();
    }
    return names;
  }

  private GarbageCollectorMXBeanBackend() {
  }
}
