/*
 * Extends a plain action with one attribute and its target. The target value is wrapped in a
 * private class, so callers see only ArmrActionTarget, whose toString gives the value as written.
 * Equality and hashing add the attribute and target to the base comparison.
 */
package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrSeverity;

import java.util.Objects;

/**
 * An action with one attribute, written as attribute: target, e.g. allow(upgrade-tls: any).
 */
public class ArmrActionWithAttributeImpl extends ArmrActionImpl implements ArmrActionWithAttribute {
    private final ArmrActionAttribute attribute;
    private final Target target;

    public ArmrActionWithAttributeImpl(ArmrActionType actionType, ArmrString logMessage, ArmrSeverity severity,
                                       ArmrBoolean shouldLog, ArmrObject stacktrace,
                                       ArmrActionAttribute attribute, ArmrObject target) {
        super(actionType, logMessage, severity, shouldLog, stacktrace);
        this.attribute = attribute;
        // Wraps even a null target; Target handles null in equals and hashCode and prints it as
        // null.
        this.target = new Target(target);
    }

    @Override
    public ArmrActionTarget getTarget() {
        return target;
    }

    @Override
    public ArmrActionAttribute getAttribute() {
        return attribute;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals runs first and has already checked the exact class, so the casts are
        // reached only for an ArmrActionWithAttributeImpl.
        return super.equals(o) && attribute == ((ArmrActionWithAttributeImpl) o).attribute
                && target.equals(((ArmrActionWithAttributeImpl) o).target);
    }

    @Override
    public int hashCode() {
        // Mixes in the base hash, so objects that are equal, and therefore agree on every field,
        // hash alike.
        return Objects.hash(super.hashCode(), attribute, target);
    }

    /**
     * Private, so only this class creates targets, and targets compare by the wrapped value.
     */
    private static final class Target implements ArmrActionTarget {
        private final ArmrObject value;

        Target(ArmrObject value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Target && Objects.equals(value, ((Target) o).value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }

        @Override
        public String toString() {
            // String.valueOf prints null for a missing value instead of throwing.
            return String.valueOf(value);
        }
    }
}
