/*
 * Keeps every check of ArmrPatchValidator1_3 unchanged; only a constructor is declared, and it
 * passes the symbol table up.
 */
package renlera.impl.patch.validators.v1;

import renlera.api.ArmrObject;

import java.util.Map;

/**
 * As 1.3.
 */
public class ArmrPatchValidator1_5 extends ArmrPatchValidator1_3 {

    public ArmrPatchValidator1_5(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
    }
}
