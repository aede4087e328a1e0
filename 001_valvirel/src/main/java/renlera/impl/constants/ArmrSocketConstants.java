/*
 * Holds the socket rule key and the four operation keys as shared constants; the class cannot be
 * instantiated.
 */
package renlera.impl.constants;

import renlera.api.ArmrConstant;

public final class ArmrSocketConstants {
    public static final ArmrConstant SOCKET_KEY = new ArmrConstant("socket");
    public static final ArmrConstant ACCEPT_KEY = new ArmrConstant("accept");
    public static final ArmrConstant BIND_KEY = new ArmrConstant("bind");
    public static final ArmrConstant CONNECT_KEY = new ArmrConstant("connect");
    public static final ArmrConstant LISTEN_KEY = new ArmrConstant("listen");

    private ArmrSocketConstants() {}
}
