// Stand-in for the container VM's guest interruptible operation (the guest's sun.nio.ch
// Interruptible), called back when the host thread is interrupted.
package valvirel.host.lang;

public interface InterruptibleCallBack {
  void callback();
}
