/*
 * Read-only view of a rule's action: what to do, its severity, whether and what to log, and an
 * optional stacktrace value.
 */
package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

public interface ArmrAction {

    ArmrActionType getActionType();

    ArmrSeverity getSeverity();

    ArmrString getLogMessage();

    ArmrBoolean shouldLog();

    ArmrBoolean hasStacktrace();

    /**
     * The stacktrace value as written, or null when hasStacktrace is FALSE.
     */
    ArmrObject getStacktrace();
}
