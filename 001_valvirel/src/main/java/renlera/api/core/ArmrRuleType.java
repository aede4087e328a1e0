/*
 * Lists the rule types and maps a rule's opening key to one by comparing it with the lower-cased
 * enum names.
 */
package renlera.api.core;

import renlera.api.ArmrConstant;

/**
 * The rule types, named by the key a rule starts with.
 */
public enum ArmrRuleType {
    DNS,
    FILESYSTEM,
    HTTP,
    LIBRARY,
    MARSHAL,
    PATCH,
    PROCESS,
    SANITIZATION,
    SOCKET,
    SQL;

    private final String name = name().toLowerCase();

    public static ArmrRuleType fromConstant(ArmrConstant constant) {
        for (ArmrRuleType t : values()) {
            // Compares text exactly, so the key must be lower-case: sql matches SQL, while Sql
            // reaches the throw below.
            if (t.name.equals(constant.toString())) return t;
        }
        throw new IllegalArgumentException("unknown ARMR rule type: " + constant);
    }

    @Override
    public String toString() {
        return name;
    }
}
