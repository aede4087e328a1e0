/*
 * Applies the same checks as ArmrHttpValidator2_0 without change; the constructor only forwards
 * the symbol table.
 */
package renlera.impl.http.validators.v2;

import renlera.api.ArmrObject;

import java.util.Map;

/**
 * As 2.0.
 */
public class ArmrHttpValidator2_2 extends ArmrHttpValidator2_0 {

    public ArmrHttpValidator2_2(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
    }
}
