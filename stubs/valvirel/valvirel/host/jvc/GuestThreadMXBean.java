// Stand-in for the container VM's ThreadMXBean of the guest: it counts the threads the guest
// started.
package valvirel.host.jvc;

import java.util.concurrent.atomic.AtomicInteger;

import valvirel.host.lang.ThreadBackend;

public final class GuestThreadMXBean {
  private final AtomicInteger started = new AtomicInteger();

  public void addActiveThreadCount(ThreadBackend thread) {
    started.incrementAndGet();
  }
}
