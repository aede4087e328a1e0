// Stand-in for the container VM's host unit test runner; the VM's tests are not in this build, so
// it runs none.
package valvirel.host.misc;

public final class HostTestRunner {
  // True when every test passed.
  public boolean run() {
    return true;
  }
}
