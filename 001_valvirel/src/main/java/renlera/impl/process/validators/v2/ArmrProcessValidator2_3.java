/*
 * Reuses the 2.0 process validator and, once its constructor has run, overwrites the inherited
 * actionValidator field with the 2.3 one.
 */
package renlera.impl.process.validators.v2;

import renlera.api.ArmrObject;

import java.util.Map;

/**
 * As 2.0, with the 2.3 action (stacktrace).
 */
public class ArmrProcessValidator2_3 extends ArmrProcessValidator2_0 {

    public ArmrProcessValidator2_3(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
        this.actionValidator = new ArmrProcessActionValidator2_3(visitorSymbolTable);
    }
}
