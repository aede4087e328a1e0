// Stand-in for the container VM's accessor that calls a guest ThreadFactory from the host; the
// guest's factory answers with the backend of the thread it made.
package valvirel.host.nio.channels;

import valvirel.host.lang.ThreadBackend;

public abstract class ThreadFactoryGuestAccessor {
  public abstract ThreadBackend newThread(Runnable r);
}
