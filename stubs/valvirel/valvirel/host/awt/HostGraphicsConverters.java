// Stand-in for the container VM's readers of host AWT geometry values for the guest.
package valvirel.host.awt;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public final class HostGraphicsConverters {
  public static float Point2D_Float_x(Point2D.Float p) {
    return p.x;
  }

  public static float Point2D_Float_y(Point2D.Float p) {
    return p.y;
  }

  public static float Rectangle2D_Float_x(Rectangle2D.Float r) {
    return r.x;
  }

  public static float Rectangle2D_Float_y(Rectangle2D.Float r) {
    return r.y;
  }

  public static float Rectangle2D_Float_width(Rectangle2D.Float r) {
    return r.width;
  }

  public static float Rectangle2D_Float_height(Rectangle2D.Float r) {
    return r.height;
  }

  public static int Rectangle_x(Rectangle r) {
    return r.x;
  }

  public static int Rectangle_y(Rectangle r) {
    return r.y;
  }

  public static int Rectangle_width(Rectangle r) {
    return r.width;
  }

  public static int Rectangle_height(Rectangle r) {
    return r.height;
  }

  private HostGraphicsConverters() {
  }
}
