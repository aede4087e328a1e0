// Stand-in for the container VM's mapping of guest thread priorities onto host threads.
package valvirel.host.jvc;

import valvirel.host.lang.ThreadBackend;

public final class ThreadPriorityControl {
  public void setGuestThreadPriority(ThreadBackend thread, int guestPriority) {
    thread.getLocalThread().setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, guestPriority)));
  }

  public void unsetGuestThreadPriority(ThreadBackend thread) {
  }
}
