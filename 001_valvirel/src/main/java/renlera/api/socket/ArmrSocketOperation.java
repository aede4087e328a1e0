/*
 * Gives the operation key of a socket rule and its host and port, looked up by side; a side that
 * was not given yields null.
 */
package renlera.api.socket;

import renlera.api.ArmrConstant;
import renlera.api.ArmrString;

/**
 * The address of bind is the CLIENT side, that of connect, listen and accept the SERVER side.
 */
public interface ArmrSocketOperation {

    ArmrConstant getOperationName();

    /**
     * The host (* for any) of the given side, or null.
     */
    ArmrString getTargetHost(ArmrSocketType type);

    /**
     * The port (* for any) of the given side, or null.
     */
    ArmrString getTargetPort(ArmrSocketType type);
}
