/*
 * Immutable value holding one parsed action, where an absent stacktrace is stored as null and
 * reported through hasStacktrace. Equality requires the same concrete class, compares the enums
 * and the shared ArmrBoolean instances by identity, and compares the message and stacktrace by
 * value, so two parses of the same action are equal.
 */
package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrSeverity;

import java.util.Objects;

public class ArmrActionImpl implements ArmrAction {
    private final ArmrActionType actionType;
    private final ArmrString logMessage;
    private final ArmrSeverity severity;
    private final ArmrBoolean shouldLog;
    private final ArmrObject stacktrace;

    public ArmrActionImpl(ArmrActionType actionType, ArmrString logMessage, ArmrSeverity severity, ArmrBoolean shouldLog) {
        // Passes on a null stacktrace, so hasStacktrace gives FALSE for actions built this way.
        this(actionType, logMessage, severity, shouldLog, null);
    }

    /**
     * @param stacktrace the stacktrace value, or null when not given
     */
    public ArmrActionImpl(ArmrActionType actionType, ArmrString logMessage, ArmrSeverity severity, ArmrBoolean shouldLog,
                          ArmrObject stacktrace) {
        this.actionType = actionType;
        this.logMessage = logMessage;
        this.severity = severity;
        this.shouldLog = shouldLog;
        this.stacktrace = stacktrace;
    }

    @Override
    public ArmrActionType getActionType() {
        return actionType;
    }

    @Override
    public ArmrSeverity getSeverity() {
        return severity;
    }

    @Override
    public ArmrString getLogMessage() {
        return logMessage;
    }

    @Override
    public ArmrBoolean shouldLog() {
        return shouldLog;
    }

    @Override
    public ArmrBoolean hasStacktrace() {
        // Derived from the stored field, so it always agrees with getStacktrace.
        return ArmrBoolean.valueOf(stacktrace != null);
    }

    @Override
    public ArmrObject getStacktrace() {
        return stacktrace;
    }

    @Override
    public boolean equals(Object o) {
        // getClass instead of instanceof stops an ArmrActionWithAttributeImpl from equalling a
        // plain action with the same fields, which keeps equals symmetric with the subclass
        // override.
        if (o == null || o.getClass() != getClass()) return false;
        ArmrActionImpl that = (ArmrActionImpl) o;
        // == is enough for the enums and for shouldLog, since ArmrBoolean has only TRUE and FALSE;
        // Objects.equals allows a null message or stacktrace.
        return actionType == that.actionType && severity == that.severity && shouldLog == that.shouldLog
                && Objects.equals(logMessage, that.logMessage) && Objects.equals(stacktrace, that.stacktrace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(actionType, logMessage, severity, shouldLog, stacktrace);
    }

    @Override
    public String toString() {
        // Leaves out the stacktrace, e.g. protect(message: "x", severity: HIGH, log: true).
        return actionType.getName() + "(message: \"" + logMessage + "\", severity: " + severity + ", log: " + shouldLog + ")";
    }
}
