// Stand-in for the container VM's translation of host stack traces for the guest: the guest runs
// on the host JDK here, so its frames are the host's.
package valvirel.host.lang;

public final class ThrowableBackend {
  private static final ThrowableBackend BACKEND = new ThrowableBackend();

  public static ThrowableBackend getBackend() {
    return BACKEND;
  }

  public StackTraceElement[] decodeStackTraceForGuest(StackTraceElement[] trace) {
    return trace;
  }
}
