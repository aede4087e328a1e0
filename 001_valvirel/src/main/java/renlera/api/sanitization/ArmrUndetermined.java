/*
 * Says whether undetermined values count as safe.
 */
package renlera.api.sanitization;

import renlera.api.ArmrBoolean;

public interface ArmrUndetermined {

    ArmrBoolean isSafe();
}
