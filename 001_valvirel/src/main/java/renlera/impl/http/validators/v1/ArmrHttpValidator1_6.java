/*
 * Validates http rules with the same checks, feature keys and actions as ArmrHttpValidator2_0; it
 * adds nothing of its own.
 */
package renlera.impl.http.validators.v1;

import renlera.api.ArmrObject;
import renlera.impl.http.validators.v2.ArmrHttpValidator2_0;

import java.util.Map;

/**
 * As 2.0.
 */
public class ArmrHttpValidator1_6 extends ArmrHttpValidator2_0 {

    public ArmrHttpValidator1_6(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
    }
}
