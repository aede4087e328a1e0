// Stand-in for the container VM's host side of the guest's java.lang.Runtime: exec runs the
// command on the host.
package valvirel.host.lang;

import java.io.File;
import java.io.IOException;

public final class RuntimeBackend {
  public Process exec(String[] cmdarray, String[] envp, String dir) throws IOException {
    return Runtime.getRuntime().exec(cmdarray, envp, dir == null ? null : new File(dir));
  }
}
