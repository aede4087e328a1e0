// Stand-in for the container VM's guest-side converters of AWT geometry values to host values:
// the guest runs on the host JDK here, so a guest point is its own host point.
package valvirel.handle.awt;

import java.awt.geom.Point2D;

import valvirel.core.cache.Pair;

public final class GuestGraphicsConverters {
  /**
   * @return the guest point and its host counterpart
   */
  public static Pair lookupPoint2D_Float(boolean create, Point2D.Float guestPoint, boolean copy) {
    return new Pair(guestPoint, guestPoint);
  }

  private GuestGraphicsConverters() {
  }
}
