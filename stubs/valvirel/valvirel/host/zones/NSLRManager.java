// Stand-in for the container VM's class name relocation: here classes keep their names.
package valvirel.host.zones;

public final class NSLRManager {
  public static String getName(Class<?> c) {
    return c.getName();
  }

  private NSLRManager() {
  }
}
