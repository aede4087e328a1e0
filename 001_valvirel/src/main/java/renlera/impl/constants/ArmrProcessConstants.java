/*
 * Holds the keys of a process rule, the rule key and execute, as shared constants.
 */
package renlera.impl.constants;

import renlera.api.ArmrConstant;

public final class ArmrProcessConstants {
    public static final ArmrConstant PROCESS_KEY = new ArmrConstant("process");
    public static final ArmrConstant EXECUTE_KEY = new ArmrConstant("execute");

    private ArmrProcessConstants() {}
}
