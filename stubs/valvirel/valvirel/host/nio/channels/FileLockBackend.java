// Stand-in for the container VM's host side of a guest FileLock.
package valvirel.host.nio.channels;

import java.nio.channels.FileLock;

public final class FileLockBackend {
  public FileLockBackend(FileLock lock, Object[] savedAsyncState) {
  }
}
