package valvirel.host.lang;

import drlvm.unsafe.Inaccessible;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import valvirel.host.HostThread;
import valvirel.host.jvc.ContainerReference;

@Inaccessible
public final class GuestThreadState {

  /**
   * Find or create and return the guest thread state associated with the current thread.
   */
  public static GuestThreadState currentThreadState() {
    // A HostThread carries its state in a field. Other threads get a state from the weak map,
    // created on first request.
    final Thread currentThread = Thread.currentThread();
    if (currentThread instanceof HostThread) {
      return ((HostThread) currentThread).GUEST_THREAD_STATE;    // optimisation for HostThread threads
    }
    return currentThreadStateFromThreadMap(currentThread);    // slower path for non HostThread threads
  }

  static ThreadBackend currentThreadBackend() {
    return currentThreadState().runningThreadBackend;
  }

  public static ThreadBackend getThreadBackendFromCurrentThreadState(ContainerReference targetJVM) {
    return currentThreadState().getThreadBackendFromStateList(targetJVM);
  }

  /**
   * attach a runingThreadBackend with the currentThreadState
   *
   * @return: the associated GuestThreadState instance
   */
  static GuestThreadState attachToCurrentThreadState(ThreadBackend threadBackend) {
    GuestThreadState gts = currentThreadState();
    // Replaces any backend that was attached before.
    gts.runningThreadBackend = threadBackend;
    return gts;
  } // end attachToCurrentThreadState()

  static void detachFromCurrentThreadState(ThreadBackend threadBackend) {
    // Clears the slot whichever backend is currently attached.
    currentThreadState().runningThreadBackend = null;
  } // end detachFromCurrentThreadState()

  public GuestThreadState(Thread jthread, ThreadBackend runningThreadBackend) {
    this.hostThread = jthread;
    this.runningThreadBackend = runningThreadBackend;
  }

  public Thread getThread() {
    return this.hostThread;
  }

  public final ThreadBackend getRunningThreadBackend() {
    return this.runningThreadBackend;
  } // end getRunningThreadBackend(.)

  private final Thread hostThread;

  /**
   * Looks up or creates the state of a thread that is not a HostThread.
   */
  private static GuestThreadState currentThreadStateFromThreadMap(Thread jthread) {
    // WeakHashMap is not thread-safe. The lock guards concurrent lookups and inserts from
    // different threads.
    synchronized (THREAD_MAP) {
      GuestThreadState currentThreadStateFromMap = THREAD_MAP.get(jthread);
      if (currentThreadStateFromMap != null) {
        return currentThreadStateFromMap;
      } else {
        // A state created here starts with no running backend.
        GuestThreadState currentThreadState = new GuestThreadState(jthread, null);
        THREAD_MAP.put(jthread, currentThreadState);
        return currentThreadState;
      }
    }
  } // end currentThreadStateFromThreadMap()

  // An heavy reference to a runningThreadBackend as part of the valvirel VM
  private ThreadBackend runningThreadBackend;

  // a pseudo recycle weak stack for getThreadBackendFromStateList(...)
  private StateReference cacheOfOtherThreadBackends;

  /**
   * Walks the weak chain and returns the first entry whose container matches by identity. That
   * result can be null if its backend was already collected. Cleared entries lose their container,
   * so they can no longer match, but they stay linked in the chain.
   */
  private ThreadBackend getThreadBackendFromStateList(ContainerReference targetJVM) {
    StateReference stateRef = cacheOfOtherThreadBackends;
    while (stateRef != null) {
      if (stateRef.containerReference == targetJVM) return (ThreadBackend) stateRef.get();
      if (stateRef.get() == null) {
        stateRef.clear();
        stateRef = stateRef.next;
      } else {
        stateRef = stateRef.next;
      }
    }
    return null; // not found
  }

  private final static class StateReference extends WeakReference {

    /**
     * Both the backend and the container key are required; if either is null, a
     * NullPointerException is thrown.
     */
    StateReference(final StateReference next, final ThreadBackend threadInstance, final ContainerReference key) {
      super(threadInstance);
      if (threadInstance != null && key != null) {
        this.next = next;
        this.containerReference = key;
      } else {
        throw new NullPointerException();
      }
    }

    @Override
    public void clear() {
      // Guarding on the key makes repeated clear calls harmless and keeps the key until the first
      // one.
      if (containerReference != null) { // noticed reclaimation or to be reclaim by the next GC
        containerReference = null;
        super.clear();
      }
    }

    ContainerReference containerReference;
    final StateReference next;
  }

  /**
   * Weak keys let an entry go once its thread is no longer strongly reachable.
   */
  private static final WeakHashMap<Thread, GuestThreadState> THREAD_MAP = new WeakHashMap();

}
