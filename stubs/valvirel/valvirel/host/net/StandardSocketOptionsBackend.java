// Stand-in for the container VM's converter between the guest's socket options and the host's
// java.net.StandardSocketOptions.
package valvirel.host.net;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketOption;
import java.net.StandardSocketOptions;

public final class StandardSocketOptionsBackend {
  // Options the enum does not name throw UnsupportedOperationException.
  public static StandardSocketOptionsEnum toEnum(SocketOption<?> option) {
    try {
      return StandardSocketOptionsEnum.valueOf(option.name());
    } catch (IllegalArgumentException e) {
      throw new UnsupportedOperationException(option.name());
    }
  }

  public static SocketOption<?> fromEnum(StandardSocketOptionsEnum option) {
    try {
      Field field = StandardSocketOptions.class.getField(option.name());
      return (SocketOption<?>) field.get(null);
    } catch (ReflectiveOperationException e) {
      throw new UnsupportedOperationException(option.name());
    }
  }

  public static Object toValueStruct(SocketOption<?> option, Object value) {
    if (option.type() == InetAddress.class) {
      return InetAddressBackend.toStruct((InetAddress) value);
    } else if (option.type() == NetworkInterface.class) {
      return NetworkInterfaceBackend.toStruct((NetworkInterface) value);
    }
    return value;
  }

  private StandardSocketOptionsBackend() {
  }
}
