// Stand-in for the container VM's guest-side Object.toString hooks.
package valvirel.handle.lang;

public final class ToStringHooks {
  public static String toString(Object target) {
    return String.valueOf(target);
  }

  private ToStringHooks() {
  }
}
