// Stand-in for the container VM's host side of the guest's java.io file system.
package valvirel.host.io;

import java.io.File;

public final class FileBackend {
  public static boolean isUnixFileSystem() {
    return File.separatorChar == '/';
  }

  private FileBackend() {
  }
}
