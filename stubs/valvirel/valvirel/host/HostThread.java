// Stand-in for the container VM's host thread that runs guest code; it carries the thread's
// ThreadState.
package valvirel.host;

import valvirel.core.cache.ThreadState;
import valvirel.host.lang.GuestThreadState;
import valvirel.host.lang.ThreadBackend;

public class HostThread extends Thread {
  private ThreadState threadState;
  public final GuestThreadState GUEST_THREAD_STATE;

  // A thread made for a ThreadBackend (ThreadBackend.attachToPrime) is the one running it.
  public HostThread(ThreadGroup group, Runnable target) {
    super(group, target);
    GUEST_THREAD_STATE = new GuestThreadState(this, target instanceof ThreadBackend ? (ThreadBackend) target : null);
  }

  public static HostThread newInstance(ThreadGroup group, Runnable target) {
    return new HostThread(group, target);
  }

  public ThreadState getThreadState() {
    return threadState;
  }

  public void setThreadState(ThreadState threadState) {
    this.threadState = threadState;
  }

  public void setGuestThreadName(String guestThreadName) {
    setName(guestThreadName);
  }
}
