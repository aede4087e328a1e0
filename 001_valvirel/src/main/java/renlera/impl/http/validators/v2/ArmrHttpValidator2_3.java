/*
 * Validates http rules as ArmrHttpValidator2_0 does, except that actions go through a 2.3-plus
 * validator.
 */
package renlera.impl.http.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.validation.ArmrActionValidator2_3Plus;

import java.util.List;
import java.util.Map;

/**
 * As 2.0, with the 2.3 action (stacktrace).
 */
public class ArmrHttpValidator2_3 extends ArmrHttpValidator2_0 {

    public ArmrHttpValidator2_3(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
        // Replaces the validator the superclass constructor built, keeping the same
        // SUPPORTED_ACTIONS; validate reads the field when it runs, so this one is used.
        this.actionValidator = new ArmrActionValidator2_3Plus(visitorSymbolTable, ArmrRuleType.HTTP) {
            @Override
            public List<ArmrConstant> allowedKeys() {
                return SUPPORTED_ACTIONS;
            }
        };
    }
}
