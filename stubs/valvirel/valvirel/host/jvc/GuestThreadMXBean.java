// Stand-in for the container VM's ThreadMXBean of the guest; nothing reads its thread counts here,
// so it keeps none.
package valvirel.host.jvc;

import valvirel.host.lang.ThreadBackend;

public final class GuestThreadMXBean {
  public void addActiveThreadCount(ThreadBackend thread) {
  }
}
