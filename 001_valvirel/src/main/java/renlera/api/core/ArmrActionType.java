/*
 * Names the kinds of action, each keyed by its lower-cased enum name, so PROTECT is keyed by
 * protect.
 */
package renlera.api.core;

import renlera.api.ArmrConstant;

/**
 * The declaration order is the precedence of rules on the same path.
 */
public enum ArmrActionType {
    PROTECT,
    CORRECT,
    ALLOW,
    DETECT;

    private final ArmrConstant name = new ArmrConstant(name().toLowerCase());

    public ArmrConstant getName() {
        return name;
    }

    /**
     * The action type of the given action key, or null.
     */
    public static ArmrActionType fromConstant(ArmrConstant key) {
        // Compares the whole text, so Protect or an unknown key returns null, and callers must
        // handle that.
        for (ArmrActionType t : values()) {
            if (t.name.equals(key)) return t;
        }
        return null;
    }
}
