// Stand-in for the container VM's guest java.lang.Thread as the host sees it: the host thread
// runs the guest thread's run method through it.
package valvirel.host.lang;

public interface ThreadProxy {
  void invokeRun();
}
